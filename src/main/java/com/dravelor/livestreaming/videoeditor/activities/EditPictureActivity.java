/*
 * Loads an image on a background thread, shows it in an editing preview, and lets the user toggle
 * brush, crop and mosaic modes, reset, save or close. onCreateInit resolves the path through
 * readFilePath, decodes the bitmap off the UI thread and hands it to the preview on the UI thread;
 * otherwise it finishes with an error toast. Tool buttons switch the preview's action state, and
 * setActionSelect mirrors that state onto the buttons' selected flags. Saving shows a progress
 * dialog and runs SaveBitmapTask on the executor, which posts SaveResultTask back to this
 * activity.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ads.AdManager;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;
import com.dravelor.livestreaming.videoeditor.ui.editor.EditPicturePreview;

public class EditPictureActivity extends BaseActivity {
    private static final String FILE_PATH = "file_path";
    @BindView(R.id.edit_preview)
    EditPicturePreview mPreview;
    /**
     * readFilePath sets this on the executor thread, and it is read on that same thread; it stays
     * null when the intent gives no usable path.
     */
    private String filePath;

    public int getLayout() {
        return R.layout.activity_edit_picture;
    }

    public void onCreateInit() {
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                EditPictureActivity.this.readFilePath();
                Logger.log("EditPictureActivity path " + EditPictureActivity.this.filePath);
                // If the file is unreadable or the decoded bitmap is invalid, control falls
                // through to finishWithError below.
                if (StorageUtils.isReadableFile(EditPictureActivity.this.filePath)) {
                    final Bitmap bitmap = BitmapUtils.loadBitmap(EditPictureActivity.this.filePath);
                    if (BitmapUtils.isValidBitmap(bitmap)) {
                        EditPictureActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The interstitial is loaded here so that SaveResultTask can show
                                // it once a save ends.
                                AdManager.getInstance().loadInterstitial(EditPictureActivity.this);
                                EditPictureActivity.this.mPreview.setImageBitmap(bitmap);
                            }
                        });
                        // Returning skips finishWithError on the success path.
                        return;
                    }
                }
                EditPictureActivity.this.finishWithError();
            }
        });
    }

    /**
     * Posts to the UI thread because onCreateInit calls this from the executor thread, and finish
     * and the toast must run on the UI thread.
     */
    private void finishWithError() {
        runOnUiThread(new Runnable() {
            public void run() {
                EditPictureActivity.this.finish();
                ToastUtils.showAppToastRes(R.string.oops);
            }
        });
    }

    /**
     * A null intent, a missing data Uri, or a Uri scheme other than file or content returns
     * without setting filePath, so the readability check then fails and the activity finishes with
     * an error.
     */
    private void readFilePath() {
        Intent intent = getIntent();
        if (intent != null) {
            String path;
            String type = intent.getType();
            // For example, a type of image/png takes the Uri branch, while a null, empty or
            // video/mp4 type reads the FILE_PATH extra that startEditActivity puts in.
            if (TextUtils.isEmpty(type) || !type.contains("image")) {
                path = intent.getStringExtra(FILE_PATH);
            } else {
                Uri uri = intent.getData();
                if (uri == null) {
                    return;
                }
                if (TextUtils.equals(uri.getScheme(), "file")) {
                    path = uri.getPath();
                } else if (TextUtils.equals(uri.getScheme(), "content")) {
                    // Content Uris have no direct file path, so StorageUtils resolves one through
                    // this activity's context.
                    path = StorageUtils.getPathFromUri(this, uri);
                } else {
                    return;
                }
            }
            this.filePath = path;
        }
    }

    /**
     * Each tool button works as a toggle: pressing the active tool returns the preview to NONE,
     * and pressing another tool switches to that one.
     */
    @OnClick({R.id.btn_close, R.id.btn_save, R.id.btn_reset, R.id.btn_mosaic, R.id.btn_crop, R.id.btn_brush})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_brush:
                if (this.mPreview.getActionState() == EditPicturePreview.ActionState.BRUSH) {
                    this.mPreview.setActionState(EditPicturePreview.ActionState.NONE);
                    break;
                }
                this.mPreview.setActionState(EditPicturePreview.ActionState.BRUSH);
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_crop:
                if (this.mPreview.getActionState() == EditPicturePreview.ActionState.CROP) {
                    this.mPreview.setActionState(EditPicturePreview.ActionState.NONE);
                    break;
                }
                this.mPreview.setActionState(EditPicturePreview.ActionState.CROP);
                break;
            case R.id.btn_mosaic:
                if (this.mPreview.getActionState() == EditPicturePreview.ActionState.MOSAIC) {
                    this.mPreview.setActionState(EditPicturePreview.ActionState.NONE);
                    break;
                }
                this.mPreview.setActionState(EditPicturePreview.ActionState.MOSAIC);
                break;
            case R.id.btn_reset:
                this.mPreview.resetEdits();
                break;
            case R.id.btn_save:
                RecDialog.RecDialogBuilder recDialogBuilder = new RecDialog.RecDialogBuilder(this);
                // The dialog has no buttons and cannot be cancelled, so the user cannot leave it;
                // SaveResultTask dismisses it when the save ends.
                recDialogBuilder.setCancelable(false);
                recDialogBuilder.setCanceledOnTouchOutside(false);
                recDialogBuilder.setShowButtons(false);
                recDialogBuilder.setContentView(LayoutInflater.from(this).inflate(R.layout.rec_dialog_saving_content, null));
                RecDialog dialog = recDialogBuilder.build();
                dialog.show();
                // The bitmap write runs off the UI thread, and the task holds the dialog so the
                // result step can dismiss it.
                TaskExecutor.getInstance().execute(new SaveBitmapTask(this, dialog));
                break;
        }
        // Runs after every handled click, including reset, close and save, so the button
        // highlights always follow the preview's current state.
        setActionSelect(this.mPreview.getActionState());
    }

    /**
     * The path goes in as the FILE_PATH extra, which readFilePath reads for intents without an
     * image MIME type.
     */
    public static void startEditActivity(Context context, String filePath) {
        Intent intent = new Intent(context, EditPictureActivity.class);
        intent.putExtra(FILE_PATH, filePath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void finish() {
        // Requests no exit animation (0 for both transitions) on every finish path, including
        // finishWithError and the finish after a save.
        overridePendingTransition(0, 0);
        super.finish();
    }

    public void setActionSelect(EditPicturePreview.ActionState actionState) {
        // NONE, and any state not listed below, leaves btnID at 0. That id matches none of the
        // three buttons, so all three are deselected.
        int btnID = 0;
        switch (actionState) {
            case BRUSH:
                btnID = R.id.btn_brush;
                break;
            case CROP:
                btnID = R.id.btn_crop;
                break;
            case MOSAIC:
                btnID = R.id.btn_mosaic;
                break;
        }
        setActionSelect(btnID);
    }

    public void setActionSelect(int btnID) {
        // Selects only the button whose id equals btnID among mosaic, crop and brush and deselects
        // the others. For example, btn_crop selects crop and clears mosaic and brush.
        int[] ids = new int[]{R.id.btn_mosaic, R.id.btn_crop, R.id.btn_brush};
        for (int i = 0; i < 3; i++) {
            if (btnID == ids[i]) {
                findViewById(btnID).setSelected(true);
            } else {
                findViewById(ids[i]).setSelected(false);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // This also runs on the error path, where no bitmap was ever set on the preview.
        this.mPreview.release();
    }
}

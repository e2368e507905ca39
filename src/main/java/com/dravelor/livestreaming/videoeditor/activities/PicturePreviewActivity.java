/*
 * Shows one or more image files in a swipeable pager, with a title bar and buttons to delete,
 * share, show details, edit or go back, and lets a tap toggle the bars. The static open methods
 * put a path list and an optional start position into an Intent. onPreCreateInit calls
 * readFilePaths, which takes either one image from the Intent data or that list, and onCreateInit
 * builds the pager adapter over mFilePaths. The adapter and onClick share mFilePaths, so a
 * deletion removes the entry from the same list that notifyFilePathChanged then refreshes, or
 * closes the screen once nothing is left. The recording service's floating views are hidden while
 * the screen is resumed and shown again on pause.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.preview.ImagePagerAdapter;
import com.dravelor.livestreaming.videoeditor.preview.TapCallback;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picture preview
 *
 */

public class PicturePreviewActivity extends BasePreviewActivity implements TapCallback {
    /**
     * Intent extra holding the index of the first page to show; onCreateInit reads it with a
     * default of 0, which the single-path open relies on.
     */
    public static final String AT_POSITION = "at_position";
    /**
     * Intent extra holding the ArrayList of image paths; both open methods write it, and
     * readFilePaths reads it when the Intent type does not contain image.
     */
    public static final String FILE_PATH_LIST = "file_path_list";
    @BindView(R.id.action)
    View mActionBarLayout;
    @BindView(R.id.layout_option)
    View mOptionLayout;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.view_pager)
    RecViewPager mViewPager;
    private ImagePagerAdapter mAdapter;
    /**
     * Paths shown by the pager; the same list object is handed to ImagePagerAdapter, so removing
     * entries here and calling notifyDataSetChanged changes the pages.
     */
    private ArrayList<String> mFilePaths;


    /**
     * Builds the detail dialog text as label: value entries for path, resolution and size,
     * separated by blank lines.
     */
    private String getDetail(String path) {
        StringBuilder sb = new StringBuilder();
        BitmapUtils.ImageSize imageSize = BitmapUtils.getImageSize(path);
        // The formatted size has an M suffix appended here.
        String size = StorageUtils.formatSize(new File(path).length()) + "M";
        // LinkedHashMap keeps insertion order, so the entries come out as path, then resolution,
        // then size.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(getString(R.string.detail_path), path);
        map.put(getString(R.string.detail_resolution), imageSize.getWidth() + "x" + imageSize.getHeight());
        map.put(getString(R.string.detail_size), size);

        for (String s : map.keySet()) {
            sb.append(s);
            sb.append(": ");
            sb.append(map.get(s));
            sb.append("\n");
            sb.append("\n");
        }

        // Each entry ends with two newlines, and this strips the final pair so the text does not
        // end in blank lines; for example "a: 1\n\nb: 2\n\n" becomes "a: 1\n\nb: 2".
        if (sb.length() > 2) {
            sb.replace(sb.length() - 2, sb.length(), "");
        }

        return sb.toString();
    }


    /**
     * Notifies that the list of file paths has changed.
     */
    private void notifyFilePathChanged() {
        // With no paths left, the adapter is detached and the activity closes; otherwise the pager
        // is refreshed and the title is set from whichever page is now current.
        if (mFilePaths == null || mFilePaths.size() == 0) {
            mViewPager.setAdapter(null);
            finish();
        } else {
            mAdapter.notifyDataSetChanged();
            mTitle.setText(FileUtils.getFileName(mFilePaths.get(mViewPager.getCurrentItem())));
        }
    }

    /**
     * Display file lists
     *
     * @param context
     * @param filePath
     */
    public static void open(Context context, String filePath) {
        // A null or empty path starts nothing; the single path is wrapped in a one-item list so
        // the activity reads it like the list variant, and AT_POSITION is left unset so it falls
        // back to 0.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(filePath);
        Intent intent = new Intent(context, PicturePreviewActivity.class);
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP reuses an existing
        // instance in the task by clearing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putStringArrayListExtra(FILE_PATH_LIST, list);
        context.startActivity(intent);
        // The transition can only be overridden when the caller is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(2130771999, 2130772000);
        }
    }

    /**
     * Display file lists
     *
     * @param context
     * @param filePaths
     * @param position
     */
    public static void open(Context context, ArrayList<String> filePaths, int position) {
        if (filePaths == null || filePaths.size() == 0) {
            return;
        }
        // Clamps the start index to the list bounds: with 3 paths, position 7 becomes 2 and -1
        // becomes 0.
        position = Math.max(0, Math.min(position, filePaths.size() - 1));
        Intent intent = new Intent(context, PicturePreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putStringArrayListExtra(FILE_PATH_LIST, filePaths);
        intent.putExtra(AT_POSITION, position);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(2130771999, 2130772000);
        }
    }

    /**
     *
     * File detail information
     */

    private void showDialogDetail(String filePath) {
        // Details are shown only for a path that still exists on disk; a null or missing file
        // produces a toast instead.
        if (filePath != null && new File(filePath).exists()) {
            RecDialog dialog = new RecDialog(this);
            dialog.setTitle(R.string.detail_title);
            TextView view = new TextView(this);
            view.setTextSize(13);
            view.setText(getDetail(filePath));
            view.setGravity(Gravity.LEFT);
            dialog.setPanelView(view);
            dialog.setDismissible(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentPadding(getResources().getDimensionPixelOffset(R.dimen.dialog_width));
            dialog.show();
        } else {
            ToastUtils.showToastRes(this, R.string.file_not_exist);
        }
    }

    /**
     * An Intent whose MIME type contains image is treated as a view request: its data Uri is
     * resolved to a file path, falling back to the Uri's own path, and wrapped in a one-item list.
     * Any other Intent supplies the FILE_PATH_LIST extra. mFilePaths stays null when nothing
     * usable is found, and onPreCreateInit checks for that.
     */
    public void readFilePaths(Intent intent) {
        String type = intent.getType();
        if (!TextUtils.isEmpty(type) && type.contains("image")) {
            Uri uri = intent.getData();
            if (uri != null) {
                String path = StorageUtils.getPathFromUri(this, uri);
                if (TextUtils.isEmpty(path)) {
                    path = uri.getPath();
                }
                if (!TextUtils.isEmpty(path)) {
                    mFilePaths = new ArrayList<>();
                    mFilePaths.add(path);
                }
            }
        } else {
            mFilePaths = intent.getStringArrayListExtra(FILE_PATH_LIST);
        }
    }


    @Override
    public int getLayout() {
        return R.layout.activity_picture_preview;
    }

    @Override
    public void onBackPressed() {
        // The normal back handling runs first, then the rating screen is shown.
        super.onBackPressed();
        DialogRateActivity.show(this);
    }

    @OnClick
    public void onClick(View v) {
        // filePath stays null when the current pager position is outside mFilePaths.
        String filePath = null;
        int position = mViewPager.getCurrentItem();
        if (position >= 0 && position < mFilePaths.size()) {
            filePath = mFilePaths.get(position);
        }

        switch (v.getId()) {
            // Delete, share and detail return, so the activity stays open; edit and back break and
            // reach finish below, and any other id returns.
            case R.id.ic_action_delete: // delete
                final ArrayList<String> paths = new ArrayList<>();
                paths.add(filePath);
                FileDeleteDialog.showForFiles(this, paths, String.format(getString(R.string.preview_delete_message)
                        , 1), getString(R.string.preview_picture_deleted), new FileDeleteDialog.Callback() {
                    @Override
                    public void onDeleted() {
                        mFilePaths.removeAll(paths);
                        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT", paths.get(0));
                        notifyFilePathChanged();
                    }
                });
                return;
            case R.id.ic_action_share:
                MediaPickerDialog.show(this, MediaPickerDialog.SourceType.IMAGE, filePath);
                return;
            case R.id.ic_action_detail:
                showDialogDetail(filePath);
                return;
            case R.id.ic_action_edit:
                EditPictureActivity.startEditActivity(this, filePath);
                break;
            case R.id.ic_action_back:
                DialogRateActivity.show(this);
                break;
            default:
                return;
        }

        finish();
    }

    @Override
    public void onCreateInit() {
        super.onCreateInit();
        setActionBarLayout(mActionBarLayout);
        setOptionLayout(mOptionLayout);
        // Both open methods keep this index within the list; a missing extra gives page 0.
        int position = getIntent().getIntExtra(AT_POSITION, 0);

        // Only an empty list can reach here, because onPreCreateInit already finishes on null; it
        // closes the screen before the adapter is built.
        if (mFilePaths == null || mFilePaths.size() == 0) {
            finish();
            return;
        }

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mFilePaths);
        mViewPager.setAdapter(mAdapter);
        mTitle.setText(FileUtils.getFileName(mFilePaths.get(position)));
        // Passing false jumps straight to the page without a scroll animation; the listener added
        // next keeps the title in step with later swipes.
        mViewPager.setCurrentItem(position, false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTitle.setText(FileUtils.getFileName(mFilePaths.get(position)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shows the service's floating views again when this screen leaves the foreground;
        // onResume hides them.
        RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW");
    }

    @Override
    protected boolean onPreCreateInit() {
        // Returns true after calling finish when there is no Intent or no path list; otherwise the
        // result comes from the base class.
        if (getIntent() == null) {
            finish();
            return true;
        } else {
            readFilePaths(getIntent());

            // Only null is checked here; an empty list passes and is handled in onCreateInit.
            if (mFilePaths == null) {
                ToastUtils.showAppToastRes(R.string.error_unknown);
                finish();
                return true;
            }
            return super.onPreCreateInit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW");
    }

    @Override
    public void onTap() {
        // Logs the current page, then shows or hides the action and option bars registered in
        // onCreateInit.
        Logger.log("onTap " + mViewPager.getCurrentItem());
        toggleBars();
    }

}

/*
 * Screen that joins several images vertically into one. Paths arrive in the launch intent and are
 * decoded off the UI thread into StitchExporter items. These are shown in a list where each
 * adjacent pair can be trimmed at its seam. Trimming has two phases: starting a cut fills the edit
 * bounds (editTop, editBottom) of an item and the item below it, ending the cut copies them into
 * the applied bounds (top, bottom), and cancelling copies the applied bounds back over the edits.
 * currentCutItemIndex tracks the one pair being edited. Saving shows the loading view, which
 * blocks back and clicks, and runs StitchExportTask on the executor.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ads.AdManager;
import com.dravelor.livestreaming.videoeditor.stitch.adapter.OnItemClickListener;
import com.dravelor.livestreaming.videoeditor.stitch.adapter.StitchAdapter;
import com.dravelor.livestreaming.videoeditor.stitch.adapter.TrimAdapter;
import com.dravelor.livestreaming.videoeditor.stitch.model.StitchExporter;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ConfirmDialog;
import com.dravelor.livestreaming.videoeditor.ui.stitch.StitchRecyclerView;

import java.util.ArrayList;

public class StitchActivity extends BaseActivity implements OnItemClickListener {

    /**
     * Inset in pixels applied to both sides of a seam on the first cut of a pair.
     */
    static final int MARGIN_DEFAULT = DeviceUtils.dpToPx(16);
    /**
     * Smallest height in pixels a trimmed item may keep, and the height a decoded image must
     * exceed to be accepted.
     */
    static final int MIN_RANGE = DeviceUtils.dpToPx(30);
    @BindView(R.id.recycler_view)
    StitchRecyclerView mRecyclerView;
    /**
     * Backs both list adapters and is also read by StitchExportTask on a background thread when
     * saving.
     */
    ArrayList<StitchExporter> mItems;
    @BindView(R.id.loading_view)
    View mLoadingView;
    private StitchRecyclerView.StitchListAdapter mAdapter;

    /**
     * Index of the upper item of the pair now being cut, or -1 when no cut is active.
     */
    private int currentCutItemIndex = -1;

    /**
     * Discards pending edits on the pair that starts at itemIndex by copying the applied bounds
     * back into the edit bounds. The lower item is handled first so that its change state can feed
     * the upper item's changed flag.
     */
    private void cancelCutItem(int itemIndex) {
        boolean lowerChanged = false;

        int lowerIndex = itemIndex + 1;
        if (itemIndex >= 0 && lowerIndex < mItems.size()) {
            StitchExporter lower = mItems.get(lowerIndex);
            lower.editTop = lower.top;
            lower.editBottom = lower.bottom;
            lowerChanged = lower.hasChanges();
            mAdapter.notifyItemChanged(lowerIndex);
        }

        if (itemIndex >= 0 && itemIndex < mItems.size()) {
            StitchExporter upper = mItems.get(itemIndex);
            upper.cutting = false;
            upper.editTop = upper.top;
            upper.editBottom = upper.bottom;
            // The upper item counts as changed if either side of the seam still differs from its
            // original bounds. For example, if only the lower item keeps a trimmed top, the upper
            // item is still marked changed.
            upper.changed = upper.hasChanges() | lowerChanged;
            mAdapter.notifyItemChanged(itemIndex);
        }
        currentCutItemIndex = -1;
    }

    /**
     * Commits the pending edits on the pair at itemIndex by copying the edit bounds into the
     * applied bounds. It keeps the same lower-then-upper order so that the upper item's changed
     * flag reflects both sides.
     */
    private void cutItem(int itemIndex) {
        boolean lowerChanged = false;

        int lowerIndex = itemIndex + 1;
        if (lowerIndex >= 0 && lowerIndex < mItems.size()) {
            StitchExporter lower = mItems.get(lowerIndex);
            lower.top = lower.editTop;
            lower.bottom = lower.editBottom;
            lowerChanged = lower.hasChanges();
            mAdapter.notifyItemChanged(lowerIndex);
        }
        if (itemIndex >= 0 && itemIndex < mItems.size()) {
            StitchExporter upper = mItems.get(itemIndex);
            upper.cutting = false;
            upper.top = upper.editTop;
            upper.bottom = upper.editBottom;
            upper.changed = upper.hasChanges() | lowerChanged;
            mAdapter.notifyItemChanged(itemIndex);
        }
    }

    /**
     * Runs on the UI thread after decoding finishes. Both adapters are built on the same list
     * instance, so bounds changed by the cut methods are seen by both. Hiding the loading view
     * re-enables back and the button clicks.
     */
    private void initListView(ArrayList<StitchExporter> items) {
        AdManager.getInstance().register(this);
        this.mItems = items;
        TrimAdapter trimAdapter = new TrimAdapter(items);
        StitchAdapter adapter = new StitchAdapter(items, this);
        mAdapter = mRecyclerView.setListAdapter(trimAdapter, adapter);
        mLoadingView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts cutting the seam below the tapped item. The last item has no item below it, so it is
     * ignored, as is any negative index. For example, with 3 items only indices 0 and 1 can start
     * a cut. A cut already open on another pair is cancelled first, so only one pair is edited at
     * a time.
     */
    private void requestCutItem(StitchAdapter.ItemViewHolder holder) {
        int itemIndex = holder.getItemIndex();
        if (itemIndex < 0 || itemIndex >= mItems.size() - 1) {
            return;
        }
        if (currentCutItemIndex >= 0 && currentCutItemIndex < mItems.size() && currentCutItemIndex != itemIndex) {
            cancelCutItem(currentCutItemIndex);
        }
        currentCutItemIndex = itemIndex;
        StitchExporter item = mItems.get(itemIndex);
        item.cutting = true;
        // The first cut on an item proposes a default trim; later cuts resume from the bounds
        // already applied.
        if (item.firstCut) {
            item.firstCut = false;
            startCutFirst(itemIndex);
        } else {
            startCutNormal(itemIndex);
        }
    }

    /**
     * Restores the pair at itemIndex to full height, with top 0 and bottom equal to each item's
     * height, after cancelling any cut open on a different pair. Only the applied bounds are
     * reset. The upper item's cutting and changed flags are cleared; the lower item's flags are
     * not touched.
     */
    private void reset(int itemIndex) {
        int lowerIndex = itemIndex + 1;
        if (currentCutItemIndex >= 0 && currentCutItemIndex < mItems.size() && currentCutItemIndex != itemIndex) {
            cancelCutItem(currentCutItemIndex);
        }
        if (itemIndex >= 0 && itemIndex < mItems.size()) {
            StitchExporter upper = mItems.get(itemIndex);
            upper.cutting = false;
            upper.top = 0;
            upper.bottom = upper.height;
            upper.changed = false;
            mAdapter.notifyItemChanged(itemIndex);
        }
        if (lowerIndex >= 0 && lowerIndex < mItems.size()) {
            StitchExporter lower = mItems.get(lowerIndex);
            lower.top = 0;
            lower.bottom = lower.height;
            mAdapter.notifyItemChanged(lowerIndex);
        }
    }

    /**
     * Launches the editor with the image paths, which onCreateInit later reads back under the key
     * "paths".
     */
    public static void start(Context context, ArrayList<String> paths) {
        Intent starter = new Intent(context, StitchActivity.class);
        starter.putStringArrayListExtra("paths", paths);
        context.startActivity(starter);
    }

    // First cut on a pair: pull the upper item's bottom and the lower item's top in by the default margin
    private void startCutFirst(final int itemIndex) {
        StitchExporter upper = mItems.get(itemIndex);
        int oldOutPoint = upper.bottom;
        int newOut = oldOutPoint - MARGIN_DEFAULT;
        // A side is only moved when more than MIN_RANGE would remain; otherwise editBottom keeps
        // its previous value. For example, if MARGIN_DEFAULT were 48 and MIN_RANGE 90, a bottom of
        // 100 with top 0 gives 52, which is rejected. A bottom of 300 gives 252, which is
        // accepted.
        if (newOut <= oldOutPoint && newOut - upper.top > MIN_RANGE) {
            upper.editBottom = newOut;
        }

        StitchExporter lower = mItems.get(itemIndex + 1);
        int oldInPoint = lower.top;
        int newIn = oldInPoint + MARGIN_DEFAULT;
        // Mirror check for the lower item: its top moves down only if more than MIN_RANGE remains
        // above its bottom.
        if (newIn >= lower.top && lower.bottom - newIn > MIN_RANGE) {
            lower.editTop = newIn;
        }

        // Refreshes the whole list because both items of the pair may have changed.
        mAdapter.notifyDataSetChanged();
    }

    // Start editing from the currently applied bounds of both items
    private void startCutNormal(final int itemIndex) {
        StitchExporter upper = mItems.get(itemIndex);
        upper.editTop = upper.top;
        upper.editBottom = upper.bottom;

        StitchExporter lower = mItems.get(itemIndex + 1);
        lower.editTop = lower.top;
        lower.editBottom = lower.bottom;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_stitch;
    }

    @Override
    public void onBackPressed() {
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Handles both toolbar buttons; clicks are dropped while the loading view is shown.
     */
    @OnClick
    public void onClick(View v) {
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_close:
                // Closing discards the stitch work, so the user is asked to confirm first.
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        StitchActivity.this.finish();
                    }
                });
                dialog.show();
                break;
            case R.id.button_save:
                // The loading view is made visible before the export is queued, so further taps on
                // save are dropped by the visibility check above.
                mLoadingView.setVisibility(View.VISIBLE);
                mRecyclerView.setEnabled(false);
                // show loading and disable click or scroll
                TaskExecutor.getInstance().execute(new StitchExportTask(this));
        }
    }

    @Override
    public void onCreateInit() {
        if (getIntent() == null) {
            finish();
            return;
        }
        // Decoding every image is slow, so it runs on the executor and posts its results back
        // through runOnUiThread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                boolean showError = false;
                final ArrayList<StitchExporter> items = new ArrayList<>();
                for (String path : paths) {
                    try {
                        BitmapUtils.ImageSize size = BitmapUtils.getImageSize(path);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The target passed for sampling is the screen's width times its height in
                        // pixels.
                        options.inSampleSize = BitmapUtils.calculateSampleSize(size, DeviceUtils.getScreenWidth(StitchActivity.this) * DeviceUtils.getScreenHeight(StitchActivity.this));
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        // Images that fail to decode, or are no taller than MIN_RANGE, are skipped
                        // and trigger a warning toast. An exception is only logged and does not
                        // raise the toast.
                        if (bitmap != null && bitmap.getHeight() > MIN_RANGE) {
                            items.add(new StitchExporter(bitmap));
                        } else {
                            showError = true;
                        }
                    } catch (Exception e) {
                        Logger.error("Stitch decode", e);
                    }
                }
                // Copied into a final local so that the inner runnable can read it.
                final boolean showInvalidToast = showError;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If no image was usable, the screen closes without ever showing the list.
                        if (items.size() == 0) {
                            finish();
                        } else {
                            if (showInvalidToast) {
                                ToastUtils.showAppToastRes(R.string.handle_wrong_photo);
                            }
                            initListView(items);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles every item's bitmap and then empties the list.
        if (mItems != null && mItems.size() > 0) {
            for (StitchExporter item : mItems) {
                BitmapUtils.recycle(item.bitmap);
            }
            mItems.clear();
        }
    }

    /**
     * Routes the four seam buttons of a list row; each one treats the row's item index as the
     * upper item of the pair.
     */
    @Override
    public void onMiddleItemClick(View v, StitchAdapter.ItemViewHolder holder) {
        switch (v.getId()) {
            case R.id.cancel_cut_button:
                cancelCutItem(holder.getItemIndex());
                break;
            case R.id.reset_button:
                reset(holder.getItemIndex());
                break;
            case R.id.cut_start_button:
                requestCutItem(holder);
                break;
            case R.id.cut_end_button:
                cutItem(holder.getItemIndex());
                break;
        }
    }
}

/*
 * Lets the user pick images, videos or audio from on-device media grouped into albums, and returns
 * the chosen file paths to the caller as the activity result. The launching intent carries the
 * mode, the maximum count, the toolbar title and the done-button text; setup reads these, builds
 * the grid and the album popup, then loads media asynchronously and shows the first album. With a
 * maximum of one, a tap returns immediately. Otherwise each tap toggles the item in an ordered
 * selection list, renumbers the selected items and updates the done button, which returns the list
 * when pressed. Switching album clears the selection.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.picker.adapter.AlbumAdapter;
import com.dravelor.livestreaming.videoeditor.picker.adapter.MediaPickerAdapter;
import com.dravelor.livestreaming.videoeditor.picker.listener.OnMediaItemClickListener;
import com.dravelor.livestreaming.videoeditor.picker.loader.MediaLoaders;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaFolder;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MediaPickerActivity extends BaseActivity implements OnMediaItemClickListener {

    public final static String EXTRA_TOOL_BAR_STRING = "tool_bar_string";
    public final static String EXTRA_DONE_TITLE = "done_title";
    public final static String EXTRA_MAX_SELECTED_ITEM = "max_selected_item";
    public final static String EXTRA_MODE = "mode";
    public final static int IMAGE_PICKER_MODE = 1;
    public final static int VIDEO_PICKER_MODE = 2;
    public final static int AUDIO_PICKER_MODE = 3;
    /**
     * Result extra: an ArrayList of path strings in the order the items were selected.
     */
    public final static String SELECTED_MEDIAS = "SELECTED_MEDIAS";

    @BindView(R.id.directoryTitleText)
    RecTextView mToolBarTitle;

    @BindView(R.id.doneBtn)
    RecTextView mDoneBtn;

    @BindView(R.id.folder)
    RecTextView mDirectoryTitle;

    @BindView(R.id.firstLoadingView)
    View mCoverBg;

    @BindView(R.id.listView)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyView)
    RecEmptyView mRecEmptyView;

    /**
     * Either 0, 1 or 2, telling setDoneText how many integers to pass when formatting doneText.
     */
    private int doneTextArgCount;
    private String doneText;
    private String title;
    private int maxCount;
    private int mMode;
    private AlbumAdapter mDirectoryListAdapter;
    private ListPopupWindow popupWindow;
    private MediaPickerAdapter mAdapter;
    private ArrayList<MediaItem> mSelectedItems;
    private ArrayList<MediaFolder> mMediaAlbums;

    @Override
    public int getLayout() {
        return R.layout.activity_media_picker;
    }

    @Override
    public void onCreateInit() {
        Intent intent = getIntent();
        // A missing max extra means 1, so each tap returns its item at once.
        maxCount = intent.getIntExtra(EXTRA_MAX_SELECTED_ITEM, 1);
        doneText = intent.getStringExtra(EXTRA_DONE_TITLE);
        title = intent.getStringExtra(EXTRA_TOOL_BAR_STRING);
        mMode = intent.getIntExtra(EXTRA_MODE, IMAGE_PICKER_MODE);
        mAdapter = new MediaPickerAdapter(MediaPickerActivity.this, mMode, this);
        // Selection indices are shown only when more than one item can be chosen.
        mAdapter.setSelectMode(maxCount > 1);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult();
            }
        });

        if (!TextUtils.isEmpty(doneText)) {
            doneTextArgCount = 0;
            // Each "$d" is counted as one positional integer placeholder. "Done (%1$d)" gives 1,
            // "%1$d/%2$d" gives 2, and three or more occurrences still give 2. Text without "$d"
            // gives 0 and is shown unchanged.
            if (doneText.contains("$d")) {
                if (doneText.indexOf("$d") != doneText.lastIndexOf("$d")) {
                    doneTextArgCount = 2;
                } else {
                    doneTextArgCount = 1;
                }
            }
        }

        if (!TextUtils.isEmpty(title)) {
            mToolBarTitle.setText(title);
        } else {
            mToolBarTitle.setText(R.string.picker_title);
        }
        // Must exist before loadMedia, because setData walks and clears this list.
        mSelectedItems = new ArrayList<>();
        initListView();
        initPopupView();
        loadMedia();
    }

    private void loadMedia() {
        MediaLoaders.loadMedia(MediaPickerActivity.this, mMode, null, new MediaLoaders.OnMediaLoadedListener() {
            @Override
            public void onMediaLoaded(ArrayList<MediaFolder> mediaFolders) {
                // All albums are kept for the popup, and the first album is shown; an empty result
                // shows the empty view instead.
                mMediaAlbums = mediaFolders;
                setData(mMediaAlbums.size() > 0 ? mMediaAlbums.get(0) : null);
            }
        });
    }

    private void initListView() {
        // Column count is the screen width divided by the item width, rounded: 1080 px over 360 px
        // gives 3, and 1080 over 400 (2.7) also gives 3.
        int count = Math.round(DeviceUtils.getScreenWidth(MediaPickerActivity.this) / getResources().getDimension(R.dimen.media_grid_item_width));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(MediaPickerActivity.this, count);
        // A zero change duration makes selection-index updates redraw at once instead of
        // cross-fading.
        mRecyclerView.getItemAnimator().setChangeDuration(0L);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initPopupView() {
        // Video mode has its own album-count string; image and audio share the generic one.
        int albumTextRes = mMode == VIDEO_PICKER_MODE ? R.string.picker_album_count_videos : R.string.picker_album_count;
        View headerView = findViewById(R.id.headView);
        mDirectoryListAdapter = new AlbumAdapter(MediaPickerActivity.this, albumTextRes);
        popupWindow = new ListPopupWindow(MediaPickerActivity.this);
        popupWindow.setAdapter(mDirectoryListAdapter);
        popupWindow.setAnchorView(headerView);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // setData also drops any selection made in the previous album.
                MediaFolder folder = (MediaFolder) mDirectoryListAdapter.getItem(position);
                setData(folder);
                popupWindow.dismiss();
            }
        });
        // Modal, so a touch outside dismisses the popup without reaching the views beneath it.
        popupWindow.setModal(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hides the dimming cover that onHeadClick shows behind the open popup.
                mCoverBg.setVisibility(View.GONE);
            }
        });
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeadClick();
            }
        });
    }

    private void onHeadClick() {
        // The popup is as tall as its album rows, capped at five: 3 albums give 3 rows, and 8
        // albums give 5 rows with the rest scrolled.
        mDirectoryListAdapter.setAlbums(mMediaAlbums);
        int rowCount = mMediaAlbums.size();
        if (rowCount >= 5) {
            rowCount = 5;
        }
        if (popupWindow != null) {
            popupWindow.setHeight(rowCount * getResources().getDimensionPixelOffset(R.dimen.media_album_item_height));
            popupWindow.show();
            // The cover is shown only if the popup actually opened.
            if (popupWindow.isShowing()) {
                mCoverBg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Media picker helper
     *
     * @param activity        picker requester
     * @param mode            IMAGE_PICKER_MODE, VIDEO_PICKER_MODE or AUDIO_PICKER_MODE
     * @param maxSelect       max media user can select in a pick time
     * @param title           title on tool bar
     * @param selectButtonTxt string for select button, positional placeholders such as %1$d (selected count) and %2$d (max count) are filled in
     * @param requestCode     request code for activity
     */
    public static void picker(final Activity activity, final int mode, final int maxSelect, final String title, final String selectButtonTxt, int requestCode) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_MAX_SELECTED_ITEM, maxSelect);
        intent.putExtra(EXTRA_DONE_TITLE, selectButtonTxt);
        intent.putExtra(EXTRA_TOOL_BAR_STRING, title);
        activity.startActivityForResult(intent, requestCode);
    }

    private void sendResult() {
        ArrayList<String> paths = new ArrayList<>();
        // Paths follow selection order; pressing done with nothing selected still returns
        // RESULT_OK with an empty list.
        for (MediaItem item : mSelectedItems) {
            paths.add(item.getPath());
        }

        // Return result
        Intent intent = new Intent();
        intent.putStringArrayListExtra(SELECTED_MEDIAS, paths);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onMediaItemClicked(MediaItem item) {
        if (maxCount <= 1) {
            // In single mode the tapped item is the only one returned, and the screen closes at
            // once.
            mSelectedItems.add(item);
            sendResult();
        } else {
            if (mSelectedItems.contains(item)) {
                // Deselecting clears the item's index and renumbers the rest in tap order:
                // removing B from A, B, C leaves A at 0 and C at 1.
                item.setSelectedIndex(-1);
                mSelectedItems.remove(item);
                updateSelectedIndex();
            } else if (mSelectedItems.size() >= maxCount) {
                // A new item is refused once maxCount items are selected; the message formats
                // maxCount into the picker_max_select string.
                ToastUtils.showAppToast(String.format(Locale.ENGLISH, getString(R.string.picker_max_select), maxCount));
            } else {
                mSelectedItems.add(item);
                updateSelectedIndex();
            }
            setDoneText(mSelectedItems.size(), maxCount);
        }
    }

    private void setDoneText(int currentSelected, int allAllow) {
        // doneTextArgCount, set in onCreateInit, must match the format arguments in doneText.
        if (doneTextArgCount == 2) {
            // With "%1$d/%2$d" and 2 of 5 chosen, the button reads "2/5".
            mDoneBtn.setText(String.format(Locale.ENGLISH, doneText, currentSelected, allAllow));
        } else if (doneTextArgCount == 1) {
            mDoneBtn.setText(String.format(Locale.ENGLISH, doneText, currentSelected));
        } else {
            mDoneBtn.setText(doneText);
        }
    }

    private void updateSelectedIndex() {
        for (int i = 0; i < mSelectedItems.size(); i++) {
            // Each index equals the item's position in the list, so after every add or remove the
            // indices run 0 to n-1 without gaps.
            mSelectedItems.get(i).setSelectedIndex(i);
        }
    }

    private void setData(MediaFolder folder) {
        // Clears the old items' indices before emptying the list, so they show no stale index if
        // they appear again.
        setDoneText(0, maxCount);
        for (MediaItem item : mSelectedItems) {
            item.setSelectedIndex(-1);
        }
        mSelectedItems.clear();
        // A null folder, a folder with null items or one with no items shows the empty view; the
        // toolbar keeps its previous title.
        if (folder == null || folder.getItems() == null || folder.getItems().size() == 0) {
            mRecEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mToolBarTitle.setText(folder.getName());
            mAdapter.setMediaItems(folder.getItems());
            mRecEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean onPreCreateInit() {
        // A mode of -1 means the extra is absent, since real modes are 1 to 3; the screen then
        // finishes and returns true, otherwise the base check decides.
        if (getIntent() == null || getIntent().getIntExtra(EXTRA_MODE, -1) == -1) {
            finish();
            return true;
        }
        return super.onPreCreateInit();
    }
}

/*
 * Backs the video list RecyclerView with a flat row list built from the caller's videos: a header
 * row first, then each video, with up to two native ads placed after chosen videos. A change to
 * the videos, to the sort order or to an ad's load state ends in dataSetChanged, which rebuilds
 * that row list and notifies both the VideoSelectionListener and the RecyclerView. The adapter
 * also takes clicks from its row holders, opening the sort popup and the delete, rename and edit
 * dialogs or starting playback. It tracks a select mode with a list of chosen items, and sorting
 * uses the shared VideoItemComparators.sortIndex.
 */
package com.dravelor.livestreaming.videoeditor.fragment.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;
import com.android.library.admatrix.ads.nativead.NativeAdHolder;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.PlayerActivity2;
import com.dravelor.livestreaming.videoeditor.config.AdConfig;
import com.dravelor.livestreaming.videoeditor.list.listener.VideoItemClickListener;
import com.dravelor.livestreaming.videoeditor.list.listener.VideoSelectionListener;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItem;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItemComparators;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileNameDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements VideoItemClickListener {

    /**
     * These values tell apart the three kinds of object in mRecyclerItems; they are only compared
     * for equality.
     */
    private static final int HEAD_TYPE = 1;
    private static final int NATIVE_TYPE = 3;

    private static final int ITEM_TYPE = 2;

    /**
     * The caller's list, held by reference and changed in place; it holds only videos, in the
     * current sort order.
     */
    private final ArrayList<VideoItem> mListItems;
    /**
     * What the RecyclerView shows: the header marker, the videos of mListItems in the same order,
     * and any loaded ad holders; adapter positions index this list.
     */
    private final ArrayList<Object> mRecyclerItems;

    /**
     * Items whose selected flag was set through this adapter; setSelectMode clears it, so it is
     * empty whenever select mode changes.
     */
    private final ArrayList<VideoItem> mSelectedItems;

    private final Activity mContext;

    private boolean isSelectMode = false;

    private VideoSelectionListener mListener;

    /**
     * Held by addVideoItem while it reads the new file and by removeVideoItem while it changes
     * mListItems. mListItems is changed and sorted only on the main thread.
     */
    private final Object lock = new Object();

    /**
     * Each holder loads one ad and is placed among the rows only once isLoaded() reports true.
     */
    private NativeAdHolder mNativeSmallView;
    private NativeAdHolder mNativeBigView;

    /**
     * initAds runs first so dataSetChanged finds both holders set; no listener is set yet, so the
     * first build only notifies the RecyclerView.
     */
    public VideoAdapter(Activity context, ArrayList<VideoItem> listItems) {
        mListItems = listItems;
        mSelectedItems = new ArrayList<>();
        mRecyclerItems = new ArrayList<>();
        mContext = context;
        initAds();
        dataSetChanged();
    }

    /**
     * Rebuilds mRecyclerItems from scratch, which puts ads back in their slots after any insert,
     * removal or sort. With 10 videos and both ads loaded, bigIndex is 1 and smallIndex 6, giving
     * header, v0, v1, big ad, v2 to v6, small ad, v7 to v9. With one video and both loaded,
     * bigIndex is 0 and smallIndex 5, so only the big ad appears.
     */
    private void dataSetChanged() {
        mRecyclerItems.clear();
        // header row marker
        mRecyclerItems.add(new Logger());
        if (mListItems.size() > 0){
            // list positions after which the loaded native ads are inserted
            int bigIndex = -1;
            int smallIndex = -1;
            if(mNativeBigView != null && mNativeBigView.isLoaded()){
                bigIndex = mListItems.size() == 1 ? 0 : 1;
            }
            if(mNativeSmallView != null && mNativeSmallView.isLoaded()){
                // The small ad goes five videos after the big one, or takes the big ad's slot when
                // the big one is not loaded.
                smallIndex = bigIndex != -1 ? bigIndex + 5 : (mListItems.size() == 1 ? 0 : 1);
            }
            for (int i = 0; i < mListItems.size(); i++){
                mRecyclerItems.add(mListItems.get(i));
                if(i == bigIndex){
                    mRecyclerItems.add(mNativeBigView);
                }
                if(i == smallIndex){
                    mRecyclerItems.add(mNativeSmallView);
                }
            }
        }
        if (mListener != null) {
            mListener.onDataListChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * Uses VideoItem equality; the result is an index into mListItems, not an adapter position.
     */
    private int indexOf(VideoItem item) {
        return mListItems.indexOf(item);
    }

    private void initAds() {

        // One listener serves both holders; each load success or failure rebuilds the rows, so an
        // ad shows once it has loaded.
        AdListener listener = new AdListener() {

            @Override
            public void onAdFailedToLoad() {
                Logger.log("--------------- onAdFailedToLoad");
                dataSetChanged();
            }

            @Override
            public void onAdLoaded() {
                Logger.log("--------------- onAdLoaded");
                dataSetChanged();
            }
        };

        mNativeSmallView = new NativeAdHolder(mContext);
        mNativeSmallView.setNativeLayoutId(R.layout.layout_ad_native2);
        mNativeSmallView.setAdUnit(AdUnits.create(AdConfig.getUnitId(AdConfig.VIDEO_NATIVE)));
        mNativeSmallView.setListener(listener);
        mNativeSmallView.loadAd();



        mNativeBigView = new NativeAdHolder(mContext);
        mNativeBigView.setNativeLayoutId(R.layout.layout_ad_native3);
        // Both holders request the same ad unit and differ only in their layout.
        mNativeBigView.setAdUnit(AdUnits.create(AdConfig.getUnitId(AdConfig.VIDEO_NATIVE)));
        mNativeBigView.setListener(listener);
        mNativeBigView.loadAd();
    }

    /**
     * Reports the new count, then leaves select mode once nothing is selected; leaving it also
     * rebinds every row.
     */
    private void onSelectCountChanged() {
        if (mListener != null) {
            mListener.onSelectCountChanged(mSelectedItems.size());
        }
        if (mSelectedItems.size() == 0) {
            setSelectMode(false);
        }
    }

    /**
     * Creates the item on a background thread under lock. The insert, the sort with the order the
     * menu set and the rebuild are posted to the main thread, where mListItems is read and
     * RecyclerView must be notified.
     */
    public void addVideoItem(String path) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The VideoItem and its media id are made inside the lock; the posted block runs
                // later on the main thread, outside it.
                synchronized (lock) {
                    VideoItem videoItem = new VideoItem(path);
                    videoItem.setMediaId(BitmapUtils.getMediaId(mContext, path));
                    TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mListItems.add(videoItem);
                            //sort
                            Collections.sort(mListItems, VideoItemComparators.comparators[VideoItemComparators.sortIndex]);
                            dataSetChanged();
                        }
                    });
                }
            }
        });

    }

    public void deselectAll() {
        for (VideoItem videoItem : mSelectedItems) {
            videoItem.selected = false;
        }
        mSelectedItems.clear();
        onSelectCountChanged();
    }

    /**
     * Takes an adapter position, so the header at position 0 and ad rows give null.
     */
    public VideoItem getItem(int position) {
        Object object = mRecyclerItems.get(position);
        if (object instanceof VideoItem) {
            return (VideoItem) object;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mRecyclerItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The header row is the Logger marker that dataSetChanged adds at position 0.
        if(mRecyclerItems.get(position) instanceof Logger){
            return HEAD_TYPE;
        }
        if(mRecyclerItems.get(position) instanceof NativeAdHolder){
            return NATIVE_TYPE;
        }
        return ITEM_TYPE;
    }

    /**
     * Counts videos only, without the header and ads.
     */
    public int getRealItemCount(){
        return mListItems.size();
    }

    /**
     * Returns the live list, so it follows later selection changes.
     */
    public ArrayList<VideoItem> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Compares counts only; with no videos and nothing selected it returns true.
     */
    public boolean isSelectAll() {
        return mSelectedItems.size() == mListItems.size();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoItemHolder) {
            VideoItemHolder itemHolder = (VideoItemHolder) holder;
            // getItem takes the adapter position, so the header offset and ad rows are already
            // accounted for.
            VideoItem item = getItem(position);
            itemHolder.build(mContext, item);
            itemHolder.setSelectMode(isSelectMode);
        } else if (holder instanceof HeadItemHolder) {
            HeadItemHolder headHolder = (HeadItemHolder) holder;
            // Shows the label of the sort order now in use.
            headHolder.setText(VideoItemComparators.sortLabelIds[VideoItemComparators.sortIndex]);
        }else if (holder instanceof NativeItemHolder){
            if(mRecyclerItems.get(position) instanceof NativeAdHolder){
                NativeItemHolder nativeHolder = (NativeItemHolder) holder;
                NativeAdHolder adHolder = (NativeAdHolder) mRecyclerItems.get(position);
                nativeHolder.build(adHolder);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEAD_TYPE) {
            return new HeadItemHolder(LayoutInflater.from(mContext).inflate(R.layout.video_head_item, parent, false), this);
        }
        else if (viewType == NATIVE_TYPE) {
            return new NativeItemHolder(LayoutInflater.from(mContext).inflate(R.layout.screen_item_native_ad, parent, false));
        }
        // Any other type is a video row; video and header holders get this adapter as their click
        // listener.
        return new VideoItemHolder(LayoutInflater.from(mContext).inflate(R.layout.video_list_item, parent, false), this);
    }

    @Override
    public void onHeadClicked(final HeadItemHolder holder) {
        // A new popup is built on each header click; the tapped row's position is stored directly
        // as the sort index.
        final ListPopupWindow popup = new ListPopupWindow(mContext);
        popup.setAdapter(new SortMenuAdapter(mContext));
        popup.setAnchorView(holder.selectLayout);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.log("ListPopupWindow onItemClick " + position);
                // The index is static and shared, so later inserts by addVideoItem sort with it
                // too.
                VideoItemComparators.sortIndex = position;
                // Handed to the executor and then posted back, so the sort and rebuild run on the
                // main thread, where mListItems is changed.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                //sort
                                Collections.sort(mListItems, VideoItemComparators.comparators[VideoItemComparators.sortIndex]);
                                dataSetChanged();
                            }
                        });
                    }
                });

                popup.dismiss();

            }
        });
        popup.setModal(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                holder.dividerView.setVisibility(View.GONE);
            }
        });
        // The divider stays visible while the popup is open, and the dismiss listener hides it
        // again.
        holder.dividerView.setVisibility(View.VISIBLE);
        popup.show();

    }

    @Override
    public void onVideoItemClicked(int vid, VideoItemHolder holder, final VideoItem item) {
        switch (vid) {
            case R.id.button_delete:
                FileDeleteDialog.showForFile(mContext, item.getPath(),
                    mContext.getString(R.string.file_delete_content, 1),
                    mContext.getString(R.string.recyclebin_delete_content2),
                    new FileDeleteDialog.Callback() {
                        @Override
                        public void onDeleted() {
                            // Looked up when the dialog reports the deletion; an item no longer in
                            // the list is ignored.
                            int index = indexOf(item);
                            if (index != -1) {
                                BitmapUtils.deleteMedia(mContext, item.getMediaId());
                                mListItems.remove(index);
                                // Only this row is removed and notified, without a rebuild, so ads
                                // keep their current rows until the next dataSetChanged.
                                int adapterPosition = mRecyclerItems.indexOf(item);
                                mRecyclerItems.remove(item);
                                if (adapterPosition != -1) {
                                    notifyItemRemoved(adapterPosition);
                                }
                                if (mListener != null) {
                                    mListener.onDataListChanged();
                                }
                            }
                        }
                    });
                break;
            case R.id.button_edit:
                MediaPickerDialog.show(mContext, MediaPickerDialog.SourceType.VIDEO, item.getPath());
                break;
            case R.id.content_layout:
                // In select mode a tap toggles the item and keeps mSelectedItems in step with its
                // selected flag; otherwise the tap plays the video.
                if (isSelectMode) {
                    item.selected = !item.selected;
                    if (item.selected) {
                        mSelectedItems.add(item);
                    } else {
                        mSelectedItems.remove(item);
                    }
                    holder.setSelected(item.selected);
                    onSelectCountChanged();
                } else {
                    PlayerActivity2.startPlayer(mContext, item.getPath());
                }
                break;
            case R.id.button_rename:
                FileNameDialog dialog = new FileNameDialog(mContext);
                dialog.setCallback(new FileNameDialog.InputCallback() {
                    @Override
                    public void onConfirm(String filename) {
                        // Only a successful rename updates the shown name and the media record,
                        // which gets the item's new path and name.
                        if (item.rename(filename)) {
                            holder.nameView.setText(item.getName());
                            BitmapUtils.renameMedia(
                                mContext,
                                item.getMediaId(),
                                item.getPath(),
                                item.getName());
                        }
                    }
                });
                dialog.setFileName(item.getName());
                dialog.show();

                break;
        }
    }

    @Override
    public void onVideoItemLongPressed(VideoItemHolder holder, VideoItem item) {
        // setSelectMode(true) clears mSelectedItems, so it must run before the pressed item is
        // added; a long press while already in select mode does nothing.
        if (!isSelectMode) {
            setSelectMode(true);
            item.selected = true;
            mSelectedItems.add(item);
            onSelectCountChanged();
        }
    }

    public void removeSelectItem() {
        // Each selected item's media record is deleted before the items leave the list.
        for (VideoItem videoItem : mSelectedItems) {
            BitmapUtils.deleteMedia(mContext, videoItem.getMediaId());
        }
        mListItems.removeAll(mSelectedItems);
        mSelectedItems.clear();
        // After the rebuild the selection is empty, so onSelectCountChanged reports zero and
        // leaves select mode.
        dataSetChanged();
        onSelectCountChanged();
    }

    /**
     * Removes the first item whose path equals the given one; no match leaves the rows unchanged.
     */
    public void removeVideoItem(String path) {
        synchronized (lock) {
            int index = -1;
            for (VideoItem item : mListItems) {
                if (item.getPath().equals(path)) {
                    index = mListItems.indexOf(item);
                    break;
                }
            }
            if (index != -1) {
                mListItems.remove(index);
                dataSetChanged();
            }
        }
    }

    public void selectAll() {
        // Cleared first so repeated calls add no duplicates; with no videos the count is zero and
        // select mode is left at once.
        mSelectedItems.clear();
        for (VideoItem item : mListItems) {
            item.selected = true;
            mSelectedItems.add(item);
        }
        onSelectCountChanged();
        // Rebinds every row so each shows its new selected state.
        notifyDataSetChanged();
    }

    public void setListener(VideoSelectionListener listener) {
        mListener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        // Clears mSelectedItems but leaves each item's selected flag as it is; deselectAll resets
        // the flags before it leads here.
        isSelectMode = selectMode;
        mSelectedItems.clear();
        if (mListener != null) {
            mListener.onSelectModeChanged(isSelectMode);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a bottom gap of margin_large_x pixels under every row, the header and ads included.
     */
    public static class VideoItemMargin extends RecyclerView.ItemDecoration {

        private int margin;

        public VideoItemMargin(Context context) {
            margin = context.getResources().getDimensionPixelSize(R.dimen.margin_large_x);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = margin;
        }
    }
}

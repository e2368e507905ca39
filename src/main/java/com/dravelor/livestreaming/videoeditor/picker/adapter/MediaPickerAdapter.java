/*
 * RecyclerView adapter for the media picker grid. It keeps its own copy of the items, creates a
 * VideoPickerItemHolder for every row whatever the view type, and hands each holder the item and
 * the click listener at bind time. The select-mode flag is read only when a holder is created.
 */
package com.dravelor.livestreaming.videoeditor.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.picker.listener.OnMediaItemClickListener;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;

import java.util.ArrayList;

public class MediaPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read in onCreateViewHolder only, so it must be set before rows are created to take effect on
     * them.
     */
    private boolean selectMode = false;

    private final Context mContext;
    private final OnMediaItemClickListener mListener;
    private final ArrayList<MediaItem> mMediaItems;
    private final int mMode;

    public MediaPickerAdapter(Context context, int mode, OnMediaItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mMode = mode;
        mMediaItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return mMediaItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns VideoPickerItemHolder, so this check holds for
        // every row.
        if (holder instanceof VideoPickerItemHolder) {
            ((VideoPickerItemHolder) holder).build(mContext, mMediaItems.get(position), mListener);
        }
    }

    /**
     * viewType is ignored, so every row gets the same holder and layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every mode uses the video item layout; image and audio items show a zero duration.
        return new VideoPickerItemHolder(LayoutInflater.from(mContext).inflate(R.layout.video_picker_item, parent, false),selectMode);
    }

    public void setMediaItems(ArrayList<MediaItem> items) {
        // A null list is ignored and the current items stay shown.
        if (items == null) {
            return;
        }
        mMediaItems.clear();
        mMediaItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so holders that already exist keep their old badge
     * visibility.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }
}

/*
 * Shows one video in the list and forwards its clicks and long presses, with the view id and the
 * bound item, to a VideoItemClickListener. build sets the item those callbacks pass along, so it
 * runs on each bind before taps matter. setSelectMode and setSelected switch the row between its
 * button bar and a selection indicator.
 */
package com.dravelor.livestreaming.videoeditor.fragment.video.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.glide.GlideHelper;
import com.dravelor.livestreaming.videoeditor.list.listener.VideoItemClickListener;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItem;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class VideoItemHolder extends RecyclerView.ViewHolder implements
    View.OnClickListener, View.OnLongClickListener {

    private VideoItem mItem;

    RecTextView nameView;
    RecTextView sizeView;
    ImageView thumbView;
    RecTextView durationView;

    View selectLayout;
    View buttonLayout;
    View renameButton;

    private final VideoItemClickListener mListener;

    VideoItemHolder(View itemView, VideoItemClickListener listener) {
        super(itemView);
        mListener = listener;

        nameView = itemView.findViewById(R.id.video_name);
        sizeView = itemView.findViewById(R.id.video_datetime);
        thumbView = itemView.findViewById(R.id.thumbnail);
        durationView = itemView.findViewById(R.id.video_duration);

        selectLayout = itemView.findViewById(R.id.item_select_layout);
        buttonLayout = itemView.findViewById(R.id.button_layout);

        renameButton = itemView.findViewById(R.id.button_rename);
        // Only the content area takes long presses; it and four buttons share one click handler
        // that reports the tapped view's id.
        itemView.findViewById(R.id.content_layout).setOnLongClickListener(this);
        itemView.findViewById(R.id.content_layout).setOnClickListener(this);
        itemView.findViewById(R.id.button_rename).setOnClickListener(this);
        itemView.findViewById(R.id.button_detail).setOnClickListener(this);
        itemView.findViewById(R.id.button_edit).setOnClickListener(this);
        itemView.findViewById(R.id.button_delete).setOnClickListener(this);
    }

    public void build(Context context, VideoItem item) {
        // Called on every bind, so a recycled row gets the new item, thumbnail, texts and
        // selection look.
        mItem = item;
        GlideHelper.with(context).asBitmap()
            .load(item.getPath())
            .placeholder(R.drawable.glide_list_placeholder).error(R.drawable.glide_list_placeholder)
            .centerCrop()
            .into(thumbView);

        nameView.setText(item.getName());
        sizeView.setText(context.getString(R.string.date_time_str, item.getSizeText()));
        durationView.setText(item.getDurationString());

        // Resets the indicator from the item's flag, so a recycled row shows no stale selection.
        setSelected(item.selected);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The id tells the listener which control was tapped; mItem is the item from the last
            // build.
            mListener.onVideoItemClicked(v.getId(), this, mItem);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only for the content area, which consumes the press so no click follows it.
        if (v.getId() == R.id.content_layout) {
            mListener.onVideoItemLongPressed(this, mItem);
            return true;
        }
        return false;
    }

    public void setSelectMode(boolean select) {
        selectLayout.setVisibility(select ? View.VISIBLE : View.GONE);
        buttonLayout.setVisibility(select ? View.GONE : View.VISIBLE);
        // Rename is made INVISIBLE rather than GONE, so it keeps its space in select mode.
        renameButton.setVisibility(select ? View.INVISIBLE : View.VISIBLE);
    }

    public void setSelected(boolean selected) {
        // Sets the selected state of the selection indicator only, not of the whole row.
        selectLayout.setSelected(selected);
    }
}

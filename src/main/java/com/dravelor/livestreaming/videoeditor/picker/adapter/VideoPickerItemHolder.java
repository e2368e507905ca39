/*
 * RecyclerView holder for one picker row, showing the name, formatted duration, a thumbnail and a
 * selection badge. Whether the badge is visible is fixed when the holder is built. build fills the
 * views from a MediaItem and sets a click handler that first calls the listener and then redraws
 * the badge from the item's selection state, so the listener is what changes that state.
 */
package com.dravelor.livestreaming.videoeditor.picker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.glide.GlideHelper;
import com.dravelor.livestreaming.videoeditor.picker.listener.OnMediaItemClickListener;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;

public class VideoPickerItemHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView durationView;
    private ImageView thumbView;
    private View containerView;
    private RecTextView selectView;

    VideoPickerItemHolder(View itemView, boolean selectMode) {
        super(itemView);
        containerView = itemView.findViewById(R.id.item_container);
        nameView = itemView.findViewById(R.id.name);
        durationView = itemView.findViewById(R.id.duration);
        thumbView = itemView.findViewById(R.id.thumb);
        selectView = itemView.findViewById(R.id.indexTv);
        // Badge visibility is decided once here; bind does not change it.
        selectView.setVisibility(selectMode?View.VISIBLE:View.GONE);
    }

    /**
     * The listener must be non-null, since the click handler calls it directly.
     */
    void build(final Context context, final MediaItem item, final OnMediaItemClickListener listener) {
        nameView.setText(item.getName());
        durationView.setText(BitmapUtils.formatDuration(item.getDuration(), false));
        GlideHelper
                .with(context)
                .asBitmap()
                .load(item.getPath())
                .placeholder(R.drawable.default_thumb)
                .error(R.drawable.default_thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(thumbView);
        // The badge shows a 1-based position, so selectedIndex 0 shows "1"; an unselected item
        // shows an empty badge.
        selectView.setSelected(item.isSelected());
        selectView.setText(item.isSelected()? String.valueOf(item.getSelectedIndex() + 1):"");
        // The handler is replaced on each bind, so it always refers to the item currently bound to
        // this row.
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMediaItemClicked(item);
                // Runs after the listener so the badge reflects the state it set; only this row is
                // redrawn, so other rows' numbers are not refreshed here.
                selectView.setSelected(item.isSelected());
                selectView.setText(item.isSelected()? String.valueOf(item.getSelectedIndex() + 1):"");
            }
        });
    }
}

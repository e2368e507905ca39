/*
 * Shows one picture thumbnail with a selection badge and passes taps back to the adapter. A tap on
 * the image area opens the preview, and a tap on the check area toggles the selection.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.glide.GlideHelper;
import com.dravelor.livestreaming.videoeditor.picture.listener.PictureClickListener;
import com.dravelor.livestreaming.videoeditor.picture.model.PictureItem;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class PictureItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  /**
   * Set by build, so it stays null until the holder is first bound; the adapter's click handlers
   * read it directly.
   */
  PictureItem item;
  ImageView iconView;
  RecTextView selectView;
  private final PictureClickListener mListener;

  public PictureItemHolder(View itemView, PictureClickListener listener) {
    super(itemView);
    iconView = itemView.findViewById(R.id.image_view);
    itemView.findViewById(R.id.image_layout).setOnClickListener(this);
    selectView = itemView.findViewById(R.id.select_view);
    itemView.findViewById(R.id.check_layout).setOnClickListener(this);
    mListener = listener;
  }

  public void build(Context context, PictureItem item) {
    this.item = item;
    // The bg_thumb drawable is shown while the image loads and stays if loading fails.
    GlideHelper.with(context)
        .load(item.getPath())
        .placeholder(R.drawable.bg_thumb)
        .error(R.drawable.bg_thumb)
        .centerCrop()
        .into(iconView);

    // Selected indexes are 0-based and shown 1-based.
    if (item.isSelected()) {
      selectView.setSelected(true);
      selectView.setText(String.valueOf(item.getSelectedIndex() + 1));
    } else {
      selectView.setSelected(false);
      selectView.setText("");
    }
  }

  @Override
  public void onClick(View v) {
    // Both layouts share this listener, so the view id picks the callback; taps on any other view
    // do nothing.
    switch (v.getId()) {
      case R.id.image_layout: {
        if (mListener != null) {
          mListener.onPictureItemClicked(this);
        }
        break;
      }
      case R.id.check_layout: {
        if (mListener != null) {
          mListener.onPictureCheckClicked(this);
        }
        break;
      }
    }
  }
}

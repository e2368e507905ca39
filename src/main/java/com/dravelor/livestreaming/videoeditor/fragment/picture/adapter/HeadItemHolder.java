/*
 * Binds the header row of the picture list. It shows one label and forwards clicks on its select
 * area to a PictureClickListener, which in PictureAdapter opens the filter popup.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.picture.listener.PictureClickListener;

public class HeadItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The adapter reads this divider directly. It shows the divider while the filter popup is open
     * and hides it again when the popup is dismissed.
     */
    protected final View dividerView;
    protected final View selectLayout;
    private final TextView headView;
    private final PictureClickListener mListener;

    HeadItemHolder(View view, PictureClickListener listener) {
        super(view);
        dividerView = view.findViewById(R.id.divider1);
        dividerView.setVisibility(View.GONE);
        selectLayout = view.findViewById(R.id.select_layout);
        selectLayout.setOnClickListener(this);
        headView = view.findViewById(R.id.sort_text);
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if(mListener != null) mListener.onHeadItemClicked(this);
    }

    void setText(String title) {
        headView.setText(title);
    }
}

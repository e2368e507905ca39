/*
 * Header row of the video list whose selection-count view reports clicks to a
 * VideoItemClickListener, passing this holder; the divider is hidden from construction.
 */
package com.dravelor.livestreaming.videoeditor.fragment.video.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.list.listener.VideoItemClickListener;

public class HeadItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final VideoItemClickListener mListener;
    private final TextView headView;
    protected final View selectLayout;
    protected final View dividerView;

    HeadItemHolder(View itemView, VideoItemClickListener l) {
        super(itemView);
        dividerView =  itemView.findViewById(R.id.divider);
        dividerView.setVisibility(View.GONE);
        selectLayout = itemView.findViewById(R.id.album_picker_selection_count);
        // Only the selection-count view, not the whole row, is clickable.
        selectLayout.setOnClickListener(this);
        headView = itemView.findViewById(R.id.tv_head);
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        // A null listener is accepted, and clicks are then ignored.
        if(mListener != null){
            mListener.onHeadClicked(this);
        }
    }
    /**
     * Takes a string resource id, not literal text.
     */
    void setText(int id){
        headView.setText(id);
    }
}

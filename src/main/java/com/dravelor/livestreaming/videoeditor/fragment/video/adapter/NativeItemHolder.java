/*
 * Holds a container that shows one supplied ad view, or hides itself when none is given.
 */
package com.dravelor.livestreaming.videoeditor.fragment.video.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;

public class NativeItemHolder extends RecyclerView.ViewHolder {
    private FrameLayout adContainer;
    public NativeItemHolder(View itemView) {
        super(itemView);
        adContainer = itemView.findViewById(R.id.ad_container);
    }

    public void build(View adView){
        // Clearing first means a recycled holder never keeps an earlier ad next to the new one.
        adContainer.removeAllViews();
        if(adView != null){
            // detach the ad view from a previous container before reusing it
            if(adView.getParent() != null){
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            // Android rejects adding a view that still has a parent, which is why the detach above
            // must come first.
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }else{
            adContainer.setVisibility(View.GONE);
        }
    }
}

/*
 * Binds a loaded native ad view into one row's ad container, or hides the container when there is
 * none.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.library.admatrix.ads.nativead.NativeAdHolder;
import com.dravelor.livestreaming.videoeditor.R;

/**
 * Ad row of the picture grid: the loaded native ad view goes into the row's container.
 */
public class NativeItemHolder extends RecyclerView.ViewHolder {
    private final FrameLayout adContainer;

    public NativeItemHolder(View itemView) {
        super(itemView);
        adContainer = itemView.findViewById(R.id.ad_container);
    }

    public void bindNative(NativeAdHolder adHolder) {
        adContainer.removeAllViews();
        // A View can have only one parent, so the ad is detached from any previous row first; a
        // null or unloaded holder leaves the container gone.
        if (adHolder != null && adHolder.isLoaded()) {
            if (adHolder.getParent() != null) {
                ((ViewGroup) adHolder.getParent()).removeView(adHolder);
            }
            adContainer.addView(adHolder);
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }
}

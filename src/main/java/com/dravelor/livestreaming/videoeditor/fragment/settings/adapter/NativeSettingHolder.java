package com.dravelor.livestreaming.videoeditor.fragment.settings.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.library.admatrix.ads.nativead.NativeAdHolder;

/**
 * Row holder for the native ad: its FrameLayout holds the ad view, taken from any old parent first.
 */
public class NativeSettingHolder extends RecyclerView.ViewHolder {
    private final FrameLayout adContainer;

    public NativeSettingHolder(View itemView) {
        super(itemView);
        adContainer = (FrameLayout) itemView;
    }

    public void bindNative(NativeAdHolder adView) {
        adContainer.removeAllViews();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adContainer.addView(adView);
    }
}

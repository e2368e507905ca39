// Stand-in for the admatrix ad SDK: a native ad view that never loads an ad.
package com.android.library.admatrix.ads.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;

public class NativeAdHolder extends FrameLayout {
    private AdListener listener;
    private boolean loaded;

    public NativeAdHolder(Context context) {
        super(context);
    }

    public void setNativeLayoutId(int layoutId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public void setAdUnit(AdUnits adUnits) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** No ad network is reached: the load fails at once. */
    public void loadAd() {
        loaded = false;
        if (listener != null) {
            listener.onAdFailedToLoad();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}

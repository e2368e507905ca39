package com.dravelor.livestreaming.videoeditor.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * The app's interstitial and banner ads. No ad network is built in, so no ad ever loads: there is
 * no banner to show, and an interstitial request is reported closed at once, so the screens that
 * wait for it go on.
 */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void loadAd(Context context) {
        // No network to load from.
    }

    public void loadInterstitial(Activity activity) {
        // No network to load from.
    }

    public void register(Activity activity) {
        // Nothing to register: no interstitial is ever loaded.
    }

    /** The banner view, or null while none is loaded. */
    public FrameLayout getAdView() {
        return null;
    }

    public void showInterstitial(InterstitialListener listener) {
        if (listener != null) {
            listener.onInterstitialClosed();
        }
    }

    public interface InterstitialListener {
        void onInterstitialClosed();
    }
}

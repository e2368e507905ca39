// Stand-in for the admatrix ad SDK: the home screen's trigger ad, which never loads.
package com.android.library.admatrix.trigger;

import android.app.Activity;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;
import com.android.library.admatrix.template.TemplateStyle;

public class TriggerAds {
    private final TemplateStyle templateStyle = new TemplateStyle();
    private AdListener listener;

    public TriggerAds(Activity activity) {
    }

    public void setAdUnits(AdUnits adUnits) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public TemplateStyle getTemplateStyle() {
        return templateStyle;
    }

    /** No ad network is reached: the load fails at once. */
    public void loadAds() {
        if (listener != null) {
            listener.onAdFailedToLoad();
        }
    }

    /** Nothing was loaded, so nothing shows. */
    public void showAd() {
    }
}

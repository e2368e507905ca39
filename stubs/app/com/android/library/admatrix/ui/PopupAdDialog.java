// Stand-in for the admatrix ad SDK: the popup ad dialog, which never loads an ad.
package com.android.library.admatrix.ui;

import android.app.Activity;
import android.app.Dialog;

public class PopupAdDialog extends Dialog {
    public PopupAdDialog(Activity activity) {
        super(activity);
    }

    public void loadAds() {
    }

    public boolean isAdLoaded() {
        return false;
    }
}

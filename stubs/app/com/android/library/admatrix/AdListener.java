// Stand-in for the admatrix ad SDK (not served by any registry): no ad network is reached, so every
// load reports that nothing was loaded.
package com.android.library.admatrix;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad() {
    }
}

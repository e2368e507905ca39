/*
 * Runs when the interstitial shown after an edited-image save closes: it opens the picture preview
 * for the saved path only if that save succeeded, and finishes the editor activity in both cases.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import com.dravelor.livestreaming.videoeditor.ads.AdManager;

class AfterAdCloseListener implements AdManager.InterstitialListener {
    final SaveResultTask saveResultTask;

    AfterAdCloseListener(SaveResultTask saveResultTask) {
        this.saveResultTask = saveResultTask;
    }

    public void onInterstitialClosed() {
        if (this.saveResultTask.success) {
            PicturePreviewActivity.open(this.saveResultTask.saveBitmapTask.activity, this.saveResultTask.path);
        }
        this.saveResultTask.saveBitmapTask.activity.finish();
    }
}

/*
 * Runs once the interstitial ad is dismissed, opening the picture preview for the stitched image
 * at the result's output path and then closing the stitch screen.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import com.dravelor.livestreaming.videoeditor.ads.AdManager;

class InterstitialClosedHandler implements AdManager.InterstitialListener {

    final ShowResultTask showResultTask;

    InterstitialClosedHandler(ShowResultTask showResultTask) {

        this.showResultTask = showResultTask;
    }

    @Override
    public void onInterstitialClosed() {
        PicturePreviewActivity.open(showResultTask.exportTask.activity, showResultTask.outputPath);
        // Finishing after the preview is started means going back from the preview does not return
        // to the stitch editor.
        showResultTask.exportTask.activity.finish();
    }
}

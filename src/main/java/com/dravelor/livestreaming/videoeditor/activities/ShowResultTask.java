/*
 * Delivers the outcome of a stitch export on the UI thread. A null output path means failure, so
 * it shows the error text and closes the editor. Otherwise it broadcasts the saved path and shows
 * an interstitial, whose close handler opens the preview.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import com.dravelor.livestreaming.videoeditor.ads.AdManager;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;

class ShowResultTask implements Runnable {
    final StitchExportTask exportTask;
    final String outputPath;
    final String errorMessage;

    ShowResultTask(StitchExportTask exportTask, String outputPath, String errorMessage) {
        this.exportTask = exportTask;
        this.outputPath = outputPath;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        // A null path is the only failure signal; errorMessage is ignored whenever a path exists.
        if (outputPath == null) {
            ToastUtils.showAppToast(errorMessage);
            exportTask.activity.finish();
        } else {
            BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED", outputPath);
            AdManager.getInstance().showInterstitial(new InterstitialClosedHandler(this));
        }
    }
}

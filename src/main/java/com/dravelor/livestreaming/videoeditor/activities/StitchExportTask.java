/*
 * Background job that stitches the activity's current items into one saved image. It then hands
 * the resulting path, or null plus an error text, to ShowResultTask on the UI thread.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import com.dravelor.livestreaming.videoeditor.stitch.ImageStitcher;
import com.dravelor.livestreaming.videoeditor.util.Logger;

class StitchExportTask implements Runnable {
    final StitchActivity activity;

    StitchExportTask(StitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String path = null;
        // Default message for any failure other than running out of memory; the path stays null in
        // both failure cases.
        String error = "Something fail!!!";
        try {
            path = ImageStitcher.stitchAndSave(activity.mItems);
        } catch (OutOfMemoryError e) {
            Logger.error("OutOfMemoryError ", e);
            error = "Not enough memory!!";
        } catch (Exception e) {
            Logger.error("Exception ", e);
        }
        activity.runOnUiThread(new ShowResultTask(this, path, error));
    }
}

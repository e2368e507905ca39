/*
 * Runs on the executor thread. It writes the preview's edited bitmap as a JPEG into the screenshot
 * directory under a newly generated name, then posts a SaveResultTask with the outcome and path
 * back to the activity's UI thread.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.graphics.Bitmap;

import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;

import java.io.File;

class SaveBitmapTask implements Runnable {
    final EditPictureActivity activity;
    final RecDialog dialog;

    SaveBitmapTask(EditPictureActivity activity, RecDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void run() {
        String path = StorageUtils.getScreenshotDirectory() + File.separator + StorageUtils.createEditedImageName();
        // The output bitmap is read from the preview on this background thread, while the saving
        // dialog blocks further edits.
        boolean saveSuccess = BitmapUtils.saveBitmap(this.activity.mPreview.getOutputBitmap(), path, Bitmap.CompressFormat.JPEG);
        this.activity.runOnUiThread(new SaveResultTask(this, saveSuccess, path));
    }
}

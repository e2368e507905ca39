/*
 * Runs on the UI thread after a save. It shows a toast with the saved path or an error, broadcasts
 * the new file's path only on success, dismisses the saving dialog, and shows an interstitial
 * whose close listener continues the flow.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ads.AdManager;

class SaveResultTask implements Runnable {
    final SaveBitmapTask saveBitmapTask;
    final boolean success;
    final String path;

    SaveResultTask(SaveBitmapTask saveBitmapTask, boolean success, String path) {
        this.saveBitmapTask = saveBitmapTask;
        this.success = success;
        this.path = path;
    }

    public void run() {
        // The saved string is a format string whose placeholder receives the output path.
        ToastUtils.showAppToast(this.success ? String.format(this.saveBitmapTask.activity.getString(R.string.saved), this.path) : this.saveBitmapTask.activity.getString(R.string.oops));
        if (this.success) {
            BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED", this.path);
        }
        this.saveBitmapTask.dialog.dismiss();
        // The ad is shown after a failure too; in that case AfterAdCloseListener only finishes the
        // editor.
        AdManager.getInstance().showInterstitial(new AfterAdCloseListener(this));
    }
}

/*
 * Forwards a click on the image view to the fragment's TapCallback through the setup and load
 * tasks; clicks do nothing when no callback is set.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import android.view.View;

class TapListener implements View.OnClickListener
{

        final ImageSetupTask setupTask;
        TapListener(ImageSetupTask task) {
            this.setupTask = task;
        }

        @Override
        public void onClick(View v) {
            if (null != setupTask.loadTask.fragment.mListener) {
                setupTask.loadTask.fragment.mListener.onTap();
            }

    }
};

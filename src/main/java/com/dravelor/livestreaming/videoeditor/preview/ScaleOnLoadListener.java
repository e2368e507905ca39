/*
 * Once the image is loaded, zooms the view to the setup task's factor over 800 ms, centred on
 * point (0,0); it is registered only for a nonzero factor.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import android.graphics.PointF;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class ScaleOnLoadListener extends SubsamplingScaleImageView.DefaultOnImageEventListener
{

        final ImageSetupTask setupTask;
        ScaleOnLoadListener(ImageSetupTask task) {
            this.setupTask = task;
        }

        @Override
        public void onImageLoaded() {
            setupTask.loadTask.fragment.mPhotoView.animateScaleAndCenter(setupTask.scale, new PointF(0.f, 0.f))
                    .withDuration(800).start();
        }

}

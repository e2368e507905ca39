/*
 * Runs on the main thread after ImageLoadTask: gives the fragment's view the image URI, routes
 * taps to the host callback, and adds the zoom-on-load listener.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import com.davemorrissey.labs.subscaleview.ImageSource;

class ImageSetupTask implements Runnable {

    final ImageLoadTask loadTask;
    final float scale;

    ImageSetupTask(ImageLoadTask task,float factor) {
        this.loadTask = task;
        this.scale = factor;
    }


    @Override
    public void run() {
        loadTask.fragment.mPhotoView.setImage(ImageSource.uri(loadTask.fragment.filePath));

        loadTask.fragment.mPhotoView.setOnClickListener(new TapListener(this));

        // A factor of 0 means the image width was 0, so the image keeps the view's default scale.
        if (scale != 0.f) {
            loadTask.fragment.mPhotoView.setOnImageEventListener(new ScaleOnLoadListener(this));
        }

    }
}

/*
 * Measures the image at the fragment's path on a background task, derives a zoom factor that fits
 * its width to the screen, and posts an ImageSetupTask with that factor to the main thread.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

class ImageLoadTask implements Runnable {

    final ImageViewFragment fragment;

    ImageLoadTask(ImageViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        BitmapUtils.ImageSize size = BitmapUtils.getImageSize(fragment.filePath);
        // Example: a 1080 px wide screen and a 2160 px wide image give 0.5; a width of 0 gives 0,
        // which later skips the zoom.
        float scaleFactor = size.getWidth() == 0 ? 0.f :
                DeviceUtils.getScreenWidth(fragment.getContext()) / (float) size.getWidth();

        TaskExecutor.getInstance().runOnMainThread(new ImageSetupTask(this,scaleFactor));
    }
}

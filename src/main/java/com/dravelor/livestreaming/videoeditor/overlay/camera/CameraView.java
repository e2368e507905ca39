package com.dravelor.livestreaming.videoeditor.overlay.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.dravelor.livestreaming.videoeditor.camera.preview.CameraDriver;

/**
 * Camera preview view for the floating camera. Building it opens nothing; start() opens the
 * camera (call it off the UI thread) and stop() closes it.
 */
public class CameraView extends FrameLayout {

    private final CameraDriver driver;

    public CameraView(Context context) {
        super(context);
        driver = new CameraDriver(context, this);
    }

    public boolean start() {
        return driver.start();
    }

    public void stop() {
        driver.stop();
    }

    public boolean getSupportTwoCamera() {
        return CameraDriver.getCameraCount() > 1;
    }

    public Bitmap getPreviewBitmap() {
        return driver.getPreviewBitmap();
    }

    public int getFacing() {
        return driver.getFacing();
    }

    public void setFacing(int facing) {
        driver.setFacing(facing);
    }

    public void setIgnoreSurfaceChanged(boolean ignore) {
        driver.setIgnoreSurfaceChanged(ignore);
    }
}

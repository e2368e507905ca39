/*
 * start opens a camera and configures it: a preview size chosen from the supported sizes,
 * continuous-video focus when offered, and the display orientation. It then binds the camera to
 * the CameraPreview's texture. The driver is the preview's listener, so onReady rebinds the
 * surface whenever the preview reports it, unless setIgnoreSurfaceChanged has silenced it. start,
 * stop, setFacing and onReady share one monitor, so a reopen cannot interleave with a surface
 * rebind. Supported sizes are kept in a SortedSetRegistry keyed by Region, which choosePreviewSize
 * reads.
 */
package com.dravelor.livestreaming.videoeditor.camera.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.SortedSet;

/**
 * Drives one android.hardware.Camera into a CameraPreview. Nothing is opened until start(), which
 * may run on a worker thread; the preview surface may arrive before or after it.
 */
@SuppressWarnings("deprecation")
public class CameraDriver implements CameraPreview.PreviewListener {

    private final Context context;
    private final CameraPreview preview;
    private final SortedSetRegistry sizes = new SortedSetRegistry();
    private Camera camera;
    /**
     * The facing start looks for; after an open it holds the facing of the camera actually opened,
     * which differs when no camera of the wanted facing exists.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Degrees of the sensor's mounting, from CameraInfo; getDisplayOrientation combines it with
     * the screen rotation.
     */
    private int sensorOrientation;
    private Item previewSize;
    /**
     * Volatile because setIgnoreSurfaceChanged writes it without the monitor while onReady reads
     * it under it.
     */
    private volatile boolean ignoreSurfaceChanged;

    public CameraDriver(Context context, ViewGroup parent) {
        this.context = context;
        preview = new CameraPreview(context, parent);
        preview.setListener(this);
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the camera of the current facing (or the first one when there is none of it) and
     * starts the preview. Returns false when no camera could be opened.
     */
    public synchronized boolean start() {
        // An open camera is kept, so a second start returns true without reopening.
        if (camera != null) {
            return true;
        }
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera has the wanted facing; for example, asking for the
        // front camera on a device with only a back one opens id 0.
        int id = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        // Read again so info describes id and not the last camera the loop scanned.
        Camera.getCameraInfo(id, info);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Logger.error("camera open failed", e);
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        facing = info.facing;
        sensorOrientation = info.orientation;
        // A failure in configure or startPreview releases the camera and clears the field, so a
        // later start tries again from scratch.
        try {
            configure();
            camera.startPreview();
        } catch (RuntimeException e) {
            Logger.error("camera preview failed", e);
            camera.release();
            camera = null;
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void configure() {
        Camera.Parameters params = camera.getParameters();
        sizes.clear();
        List<Camera.Size> supported = params.getSupportedPreviewSizes();
        if (supported != null) {
            for (Camera.Size size : supported) {
                sizes.add(new Item(size.width, size.height));
            }
        }
        previewSize = choosePreviewSize();
        if (previewSize != null) {
            params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
        camera.setDisplayOrientation(getDisplayOrientation());
        attachSurface();
    }

    /**
     * Takes the shape closest to square (the overlay is square), then the smallest size at least
     * as large as the view, else the largest of that shape.
     */
    private Item choosePreviewSize() {
        Region best = null;
        for (Region region : sizes.getKeys()) {
            // Ratios above and below 1 are folded onto one scale: 4:3 and 3:4 both give 1.33 and
            // 1:1 gives 1.0, so the smallest value is the shape nearest square.
            float ratio = Math.max(region.toFloat(), 1f / region.toFloat());
            // Strict less-than keeps the first of equally square shapes in key order.
            if (best == null || ratio < Math.max(best.toFloat(), 1f / best.toFloat())) {
                best = region;
            }
        }
        if (best == null) {
            return null;
        }
        SortedSet<Item> set = sizes.getSet(best);
        // The wanted short side is the view's longer side, but at least 480; a 300x200 view asks
        // for 480, a 1080x720 view for 1080.
        int target = Math.max(Math.max(preview.getWidth(), preview.getHeight()), 480);
        for (Item item : set) {
            // The set is ordered by area, so the first item whose shorter side reaches the target
            // is the smallest such size.
            if (Math.min(item.getWidth(), item.getHeight()) >= target) {
                return item;
            }
        }
        // No size is large enough, so the largest area of that shape is used.
        return set.last();
    }

    private int getDisplayOrientation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sensor and screen angles are added and the result
            // is turned the other way; sensor 270 with rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        // Back camera: the screen rotation is subtracted; sensor 90 with rotation 270 gives (90 -
        // 270 + 360) % 360 = 180.
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Hands the surface to the camera and stretches the preview so the frame keeps its shape.
     */
    private void attachSurface() {
        // Without a surface nothing is bound now; onReady calls here again once the preview
        // reports one.
        if (!preview.hasSurface()) {
            return;
        }
        try {
            camera.setPreviewTexture(preview.getSurfaceTexture());
        } catch (IOException e) {
            Logger.error("camera surface failed", e);
            return;
        }
        if (previewSize != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
            // At 90 or 270 degrees the frame shows upright with its sides swapped.
            boolean rotated = getDisplayOrientation() % 180 != 0;
            float frameW = rotated ? previewSize.getHeight() : previewSize.getWidth();
            float frameH = rotated ? previewSize.getWidth() : previewSize.getHeight();
            // Scale = (frame height / frame width) × (view width / view height); a 640x480 size
            // rotated to 480x640 in a 1080x1080 view gives 640/480 × 1 = 1.33.
            preview.setScale((frameH / frameW) * preview.getWidth() / preview.getHeight());
        }
    }

    @Override
    public synchronized void onReady() {
        if (ignoreSurfaceChanged || camera == null) {
            return;
        }
        try {
            // The preview is stopped while the surface is rebound and restarted after it; a
            // failure is only logged and the camera stays open.
            camera.stopPreview();
            attachSurface();
            camera.startPreview();
        } catch (RuntimeException e) {
            Logger.error("camera preview failed", e);
        }
    }

    public void setIgnoreSurfaceChanged(boolean ignore) {
        ignoreSurfaceChanged = ignore;
    }

    public synchronized int getFacing() {
        return facing;
    }

    /**
     * Switches to the camera of the other facing; an open camera is reopened.
     */
    public synchronized void setFacing(int newFacing) {
        // Same facing, so the open camera is kept as it is.
        if (facing == newFacing) {
            return;
        }
        facing = newFacing;
        // With no open camera only the facing is recorded; the next start uses it.
        if (camera != null) {
            stop();
            start();
        }
    }

    public Bitmap getPreviewBitmap() {
        // Reads the frame the preview view currently shows; the cast requires that view to be a
        // TextureView.
        return ((TextureView) preview.getView()).getBitmap();
    }
}

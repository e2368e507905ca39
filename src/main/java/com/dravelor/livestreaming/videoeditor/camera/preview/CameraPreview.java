/*
 * Wraps a TextureView, inflated into the given parent, that shows a camera preview and stretches
 * it along one axis by a scale ratio. Each time the surface becomes available or changes size, the
 * new size is stored, the scale matrix is rebuilt around the new centre, and the listener is told
 * the preview is ready. Destroying the surface zeroes the stored size. setScale stores the ratio
 * and reapplies the matrix at once, using whatever size is stored then. A listener must be set
 * before the surface appears, because notifyReady calls it without a null check.
 */
package com.dravelor.livestreaming.videoeditor.camera.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.livestreaming.videoeditor.R;

@TargetApi(14)
public class CameraPreview {

    interface PreviewListener {
        void onReady();
    }

    private int width;
    private int height;
    /**
     * Ratio between the two axes; 1.0 leaves the preview unstretched.
     */
    private float scale = 1.0f;

    private final TextureView textureView;
    private PreviewListener listener;

    public CameraPreview(Context context, ViewGroup parent) {
        textureView = View.inflate(context, R.layout.camera2_texture_view, parent).findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                applyTransform();
                notifyReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                applyTransform();
                notifyReady();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A zero size marks that no surface is present; returning true lets the
                // TextureView release the SurfaceTexture itself.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Do nothing
            }
        });
    }

    private void applyTransform() {
        final Matrix matrix = new Matrix();
        // Stretch only along the axis the scale ratio points to
        float scaleX, scaleY;
        if (scale > 1.0f) {
            scaleX = 1;
            scaleY = scale;
        } else if (scale < 1.0f) {
            scaleX = scale;
            scaleY = 1;
        } else {
            scaleX = 1;
            scaleY = 1;
        }
        // The pivot is the integer centre of the stored size; for example, scale 1.5 on a
        // 1080x1920 surface gives a Y stretch of 1.5 about (540, 960), with X left unchanged.
        matrix.setScale(scaleX, scaleY, width / 2, height / 2);
        // Posting applies the matrix on the view's UI thread, whichever thread set the scale.
        textureView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        textureView.setTransform(matrix);
                    }
                });
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected void notifyReady() {
        this.listener.onReady();
    }

    int getHeight() {
        return this.height;
    }

    Class getSurfaceClass() {
        return SurfaceTexture.class;
    }

    /**
     * A texture-based preview has no SurfaceHolder; callers use getSurfaceClass and
     * getSurfaceTexture instead.
     */
    SurfaceHolder getSurfaceHolder() {
        return null;
    }

    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    View getView() {
        return this.textureView;
    }

    int getWidth() {
        return this.width;
    }

    /**
     * True only while the TextureView currently holds a SurfaceTexture, which can be before the
     * size callbacks have run.
     */
    boolean hasSurface() {
        return textureView.getSurfaceTexture() != null;
    }

    void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    void setScale(float scale) {
        this.scale = scale;
        applyTransform();
    }

}

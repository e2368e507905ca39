/*
 * Captures the screen through a MediaProjection and encodes it as H.264 via the codec's input
 * surface. prepare must come before startEncoding: it creates the codec input surface, starts the
 * codec, sets running and builds the FrameSender that startEncoding launches on its own thread.
 * That thread builds an EGL context on the input surface and a virtual display that mirrors into a
 * SurfaceTexture. It then loops while running: it waits for a frame, renders the layers, swaps and
 * drains encoded output. stopEncoding clears running so the loop ends and releases its GL and
 * display objects. releaseResources stops the projection.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.render.EglCore;
import com.dravelor.livestreaming.videoeditor.render.FrameFilter;
import com.dravelor.livestreaming.videoeditor.render.GlTexture;
import com.dravelor.livestreaming.videoeditor.render.GlTexture.GlTextureType;
import com.dravelor.livestreaming.videoeditor.render.OffscreenTexture;
import com.dravelor.livestreaming.videoeditor.render.SurfaceOutput;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.io.IOException;

public class ScreenEncoder extends VideoEncoderBase {
    /**
     * Read by the render thread on every frame, so toggling it shows or hides the overlay from the
     * next frame on.
     */
    private boolean overlayEnabled = true;
    private MediaProjection projection;
    private Surface inputSurface;
    /**
     * Written by the caller thread and by setup on failure, and polled by the render loop each
     * iteration.
     */
    private volatile boolean running;
    private FrameSender frameSender;

    public ScreenEncoder(EncoderParams params, MediaProjection projection, EncoderParams.RecordParams recordParams) {
        super(params, recordParams);
        this.projection = projection;
    }

    public boolean isOverlayEnabled() {
        return this.overlayEnabled;
    }

    void prepare() throws IOException {
        Logger.info("LiveScreenEncoder prepare: ");
        this.inputSurface = prepareInputSurface();
        this.encoder.start();
        // running is set before the render thread exists, so its loop is entered unless setup
        // fails.
        this.running = true;
        this.frameSender = new FrameSender();
    }

    @Override
    void startEncoding() {
        this.frameSender.start(this.config);
        super.startEncoding();
    }

    @Override
    void stopEncoding() {
        synchronized (this.lock) {
            // After this, the render loop finishes its current iteration, then exits and calls
            // release on its own thread.
            this.running = false;
        }
        super.stopEncoding();
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    @Override
    protected void releaseResources() {
        if (this.projection != null) {
            // Stopping the projection ends the screen capture that feeds the virtual display.
            this.projection.stop();
        }
        this.projection = null;
        super.releaseResources();
    }

    /**
     * Mirrors the screen into a SurfaceTexture and renders every frame, with pause cover and
     * overlay, onto the encoder's input surface on its own thread.
     */
    private class FrameSender implements Runnable, SurfaceTexture.OnFrameAvailableListener {
        private VirtualDisplay virtualDisplay;
        private Handler handler;
        private Surface surface;
        private EglCore eglCore;
        private SurfaceOutput renderer;
        private SurfaceTexture surfaceTexture;
        private OffscreenTexture offscreenTexture;
        private int textureId;
        private WatermarkTexture pauseCover;
        private FrameFilter overlay;
        private EncoderParams.RecordParams params;
        /**
         * Guards frameAvailable between the handler thread and the render thread, and keeps
         * rendering, setup and frame latching from overlapping.
         */
        private final Object lock = new Object();
        /**
         * Set by onFrameAvailable and cleared by awaitFrame once the image is latched.
         */
        private boolean frameAvailable = false;

        private void renderFrame(float[] matrix, long currentTime) {
            synchronized (this.lock) {
                // Layer order is screen image, then pause cover, then overlay; each is blended over
                // the one before it.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                this.offscreenTexture.drawTexture(this.textureId, matrix);
                if (this.pauseCover != null && ScreenEncoder.this.pauseCoverShown) {
                    this.pauseCover.drawFrame(matrix);
                }
                if (this.overlay != null && ScreenEncoder.this.overlayEnabled) {
                    this.overlay.draw(matrix);
                }
                // The SurfaceTexture timestamp, in nanoseconds, becomes the encoder frame's
                // presentation time.
                this.renderer.setPresentationTime(currentTime);
                this.renderer.swapBuffers();
                // Draining right after each swap pulls the encoder output that this frame
                // produced.
                ScreenEncoder.this.drain();
            }
        }

        private void setup(EncoderParams.RecordParams config) {
            synchronized (this.lock) {
                try {
                    // The context shares objects with config's shared context and is created
                    // recordable, so its window surface can feed the codec.
                    this.eglCore = new EglCore(config.getSharedContext(), EglCore.FLAG_RECORDABLE);
                    this.renderer = new SurfaceOutput(this.eglCore, ScreenEncoder.this.inputSurface, true);
                    // Binds the context to the render thread, which runs setup, so every later GL
                    // call must stay on this thread.
                    this.renderer.makeCurrent();
                    // Standard alpha blending (source alpha, one minus source alpha) so the
                    // pause cover and overlay keep their transparency.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    this.offscreenTexture = new OffscreenTexture(new GlTexture(GlTextureType.TEXTURE_EXT), ScreenEncoder.this.width, ScreenEncoder.this.height);
                    this.textureId = this.offscreenTexture.createTexture();
                    Logger.debug("Texture created id: " + this.textureId);
                    // Frame-available and virtual-display callbacks run on this separate looper
                    // thread, not on the render thread.
                    HandlerThread handlerThread = new HandlerThread("SurfaceFrameSender");
                    handlerThread.start();
                    this.handler = new Handler(handlerThread.getLooper());
                    this.surfaceTexture = new SurfaceTexture(this.textureId);
                    // Each frame arriving from the virtual display wakes awaitFrame through
                    // onFrameAvailable.
                    this.surfaceTexture.setOnFrameAvailableListener(this, this.handler);
                    this.surfaceTexture.setDefaultBufferSize(ScreenEncoder.this.width, ScreenEncoder.this.height);
                    this.surface = new Surface(this.surfaceTexture);
                    // With VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR the display mirrors the
                    // screen into the SurfaceTexture at the encoder size.
                    this.virtualDisplay = ScreenEncoder.this.projection.createVirtualDisplay("Live Display", ScreenEncoder.this.width, ScreenEncoder.this.height, config.getDensityDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.surface, null, this.handler);
                    this.pauseCover = new WatermarkTexture(config.getContext(), new GlTexture(GlTextureType.TEXTURE_2D), ScreenEncoder.this.width, ScreenEncoder.this.height);
                    if (!(config.getOverlayBitmap() == null || config.getOverlayBitmap().isRecycled())) {
                        // Shrink the overlay so it fits into a quarter of the frame in each direction
                        float scale = Math.max(config.getOverlayBitmap().getWidth() / (ScreenEncoder.this.width / 4.0f), config.getOverlayBitmap().getHeight() / (ScreenEncoder.this.height / 4.0f));
                        this.overlay = new FrameFilter(BitmapUtils.scale(config.getOverlayBitmap(), (int) (config.getOverlayBitmap().getWidth() / scale), (int) (config.getOverlayBitmap().getHeight() / scale)), config.getOverlayX(), config.getOverlayY());
                        this.overlay.setViewportSize(ScreenEncoder.this.width, ScreenEncoder.this.height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Setup errors are reported on the main thread; the render loop is skipped and
                    // what was set up is released.
                    ScreenEncoder.this.running = false;
                    TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ScreenEncoder.this.callbackRef.get() != null) {
                                ScreenEncoder.this.callbackRef.get().onEncoderError();
                            }
                            ToastUtils.showAppToastRes(R.string.error_unknown);
                        }
                    });
                }
            }
        }

        /**
         * Releases in the reverse role order: capture surface and its SurfaceTexture, EGL window
         * surface, textures, EGL context, then the handler looper and the virtual display.
         */
        private void release() {
            if (this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
                this.surfaceTexture = null;
            }
            if (this.renderer != null) {
                this.renderer.releaseSurface();
                this.renderer = null;
            }
            if (this.offscreenTexture != null) {
                this.offscreenTexture.release(false);
                this.offscreenTexture = null;
            }
            if (this.pauseCover != null) {
                this.pauseCover.release(false);
                this.pauseCover = null;
            }
            if (this.overlay != null) {
                this.overlay.release(false);
                this.overlay = null;
            }
            if (this.eglCore != null) {
                this.eglCore.release();
                this.eglCore = null;
            }
            if (this.handler != null) {
                // Quitting the looper ends the handler thread created in setup.
                this.handler.getLooper().quit();
            }
            if (this.virtualDisplay != null) {
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
        }

        public void start(EncoderParams.RecordParams config) {
            Logger.debug("Encoder: start()");
            this.params = config;
            // The render thread runs setup, the frame loop and release, so all GL work stays on
            // it.
            new Thread(this, "LiveScreenEncoder").start();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this.lock) {
                this.frameAvailable = true;
                this.lock.notifyAll();
            }
        }

        // Waits up to 40 ms for a new frame, then latches the latest image
        private void awaitFrame() {
            synchronized (this.lock) {
                if (!this.frameAvailable) {
                    try {
                        // With a static screen no frame arrives, and after 40 ms the previous
                        // image is latched and sent again. About 25 frames per second still reach
                        // the encoder (1000 / 40 = 25).
                        this.lock.wait(40);
                    } catch (InterruptedException e) {
                        // On interrupt nothing is latched, and run renders the current texture
                        // again.
                        return;
                    }
                }
                this.frameAvailable = false;
                this.surfaceTexture.updateTexImage();
            }
        }

        @Override
        public void run() {
            setup(this.params);
            // One matrix array is reused for every frame.
            float[] matrix = new float[16];
            while (ScreenEncoder.this.running) {
                awaitFrame();
                this.surfaceTexture.getTransformMatrix(matrix);
                renderFrame(matrix, this.surfaceTexture.getTimestamp());
            }
            release();
        }
    }
}

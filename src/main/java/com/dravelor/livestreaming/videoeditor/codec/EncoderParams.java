/*
 * Collects the encoders that register themselves and keeps a handle to the latest video and audio
 * one, through which the live switches reach them. Encoder output arrives from drain as addTrack
 * and writeSample calls. These are routed by encoder type: video to setVideoFormat and writeVideo,
 * anything else to the audio side. startVideo and startAudio each prepare and start one encoder.
 * stop clears encoding at once, then on its own thread stops every encoder before the RTMP
 * connection. RecordParams holds a recording's size, rate, GL context and overlay placement.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.media.rtmp.RtmpClient;
import com.dravelor.livestreaming.videoeditor.render.FrameFilter;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The sink the encoders register with. This class publishes their output through an RtmpClient;
 * a subclass may write it elsewhere (addTrack / writeSample).
 *
 * The live screen's switches: setVideoPaused draws the pause cover over the screen,
 * setMicMuted turns the microphone off, setOverlayShown shows the overlay logo, and isEncoding
 * tells whether the stream's encoders run.
 */
public class EncoderParams {
    private final RtmpClient rtmpClient;
    /**
     * Guarded by this object's monitor; the loops below iterate a copy from getEncoders, so they
     * never hold the monitor while an encoder stops.
     */
    private final List<BaseEncoder> encoders = new ArrayList<>();
    /**
     * The last registered video encoder; a later registration replaces the handle, though every
     * encoder stays in encoders.
     */
    private VideoEncoderBase videoEncoder;
    private AudioEncoder audioEncoder;
    private boolean videoPaused;
    private boolean micMuted;
    /**
     * Starts true: the overlay logo is on until switched off.
     */
    private boolean overlayShown = true;
    /**
     * Volatile: written by stop on the caller's thread and by stopEncoders on the EncoderStop
     * thread, read by isEncoding from any thread.
     */
    private volatile boolean encoding;

    public EncoderParams(RtmpClient rtmpClient) {
        this.rtmpClient = rtmpClient;
    }

    synchronized void register(BaseEncoder encoder) {
        encoders.add(encoder);
        if (encoder instanceof VideoEncoderBase) {
            videoEncoder = (VideoEncoderBase) encoder;
        } else if (encoder instanceof AudioEncoder) {
            audioEncoder = (AudioEncoder) encoder;
        }
    }

    public void startStreaming(String url) {
        rtmpClient.connect(url);
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public boolean isEncoding() {
        return encoding;
    }

    public boolean isVideoPaused() {
        return videoPaused;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setOverlayShown(boolean shown) {
        overlayShown = shown;
        // Only a ScreenEncoder has an overlay; with any other video encoder the flag is only
        // remembered.
        if (videoEncoder instanceof ScreenEncoder) {
            ((ScreenEncoder) videoEncoder).setOverlayEnabled(shown);
        }
    }

    public void setVideoPaused(boolean paused) {
        // Stored here and, when a video encoder exists, copied to its pauseCoverShown.
        videoPaused = paused;
        if (videoEncoder != null) {
            videoEncoder.pauseCoverShown = paused;
        }
    }

    public void setMicMuted(boolean muted) {
        micMuted = muted;
        if (audioEncoder != null) {
            audioEncoder.setMuted(muted);
        }
    }

    public void startAudio() {
        start(audioEncoder);
    }

    public void startVideo() {
        start(videoEncoder);
    }

    private void start(BaseEncoder encoder) {
        // Nothing of this kind is registered, so nothing starts and encoding keeps its value.
        if (encoder == null) {
            return;
        }
        try {
            encoder.prepare();
            encoder.startEncoding();
            // encoding turns true once either encoder has started.
            encoding = true;
        } catch (IOException e) {
            // A failed prepare is only logged: the encoder is not started and encoding keeps its
            // value.
            Logger.error("EncoderParams start", e);
        }
    }

    /** Stops the encoders and then the connection, off the calling thread. */
    public void stop() {
        encoding = false;
        // A separate thread, because each stopEncoding can drain its codec for about half a
        // second. All encoders stop before the RTMP connection closes, so their last samples can
        // still be written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopEncoders();
                rtmpClient.stop();
            }
        }, "EncoderStop").start();
    }

    protected void prepareEncoders() throws IOException {
        for (BaseEncoder encoder : getEncoders()) {
            encoder.prepare();
        }
    }

    protected void startEncoders() {
        for (BaseEncoder encoder : getEncoders()) {
            encoder.startEncoding();
        }
        encoding = true;
    }

    protected void stopEncoders() {
        encoding = false;
        for (BaseEncoder encoder : getEncoders()) {
            encoder.stopEncoding();
        }
    }

    protected void pauseEncoders(boolean paused) {
        for (BaseEncoder encoder : getEncoders()) {
            encoder.paused = paused;
        }
    }

    /** Encoders whose codec was created by prepare. */
    protected int countPreparedEncoders() {
        int count = 0;
        for (BaseEncoder encoder : getEncoders()) {
            if (encoder.encoder != null) {
                count++;
            }
        }
        return count;
    }

    private synchronized List<BaseEncoder> getEncoders() {
        // A copy, so callers iterate without the monitor and a registration during a loop does not
        // disturb it.
        return new ArrayList<>(encoders);
    }

    /** Called with an encoder's output format; returns its track index. */
    protected int addTrack(BaseEncoder encoder, MediaFormat format) {
        if (encoder instanceof VideoEncoderBase) {
            rtmpClient.setVideoFormat(format);
            // Fixed track numbers, video 0 and audio 1; the encoder keeps the number in
            // trackIndex.
            return 0;
        }
        // Any encoder that is not a video encoder is treated as audio.
        rtmpClient.setAudioFormat(format);
        return 1;
    }

    protected void writeSample(BaseEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (encoder instanceof VideoEncoderBase) {
            rtmpClient.writeVideo(data, info);
        } else {
            rtmpClient.writeAudio(data, info);
        }
    }

    protected void onEncoderReleased(BaseEncoder encoder) {
        Logger.info("EncoderParams released " + encoder.getClass().getSimpleName());
    }

    /** An encoder failed to set up (reported on the main thread): everything is stopped. */
    protected void onEncoderError() {
        // stop returns at once; the teardown runs on the EncoderStop thread.
        stop();
    }

    public static class RecordParams {
        private Context context;
        private int width;
        private int height;
        private int densityDpi;
        private int bitrate;
        /**
         * 30 frames per second unless set.
         */
        private int frameRate = 30;
        private EGLContext sharedContext;
        private Bitmap overlayBitmap;
        private FrameFilter.WatermarkPosition watermarkPosition = FrameFilter.WatermarkPosition.BOTTOM_RIGHT;
        private int margin;

        public void setContext(Context context) {
            this.context = context;
        }

        /** Recordings set no context: the application's one is used then. */
        public Context getContext() {
            // A set context wins; otherwise the application context, which stays null until
            // BaseApplication.onCreate runs.
            return context != null ? context : BaseApplication.getContext();
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getDensityDpi() {
            return densityDpi;
        }

        public void setDensityDpi(int densityDpi) {
            this.densityDpi = densityDpi;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public EGLContext getSharedContext() {
            return sharedContext;
        }

        public void setEglContext(EGLContext eglContext) {
            this.sharedContext = eglContext;
        }

        public Bitmap getOverlayBitmap() {
            return overlayBitmap;
        }

        public void setOverlayBitmap(Bitmap bitmap) {
            this.overlayBitmap = bitmap;
        }

        public void setWatermarkPosition(FrameFilter.WatermarkPosition position) {
            this.watermarkPosition = position;
        }

        public void setMargin(int margin) {
            this.margin = margin;
        }

        /** Left edge of the overlay, in frame pixels, once shrunk to fit a quarter of the frame. */
        public int getOverlayX() {
            // Right-aligned: frame width minus shrunk overlay width minus margin. Take a 1280x720
            // frame, margin 20 and a 640x160 bitmap: the scale is max(640/320, 160/180) = 2, so x
            // = 1280 - 320 - 20 = 940.
            return width - Math.round(overlayBitmap.getWidth() / overlayScale()) - margin;
        }

        /** Bottom edge of the overlay, in GL frame pixels (origin at the bottom). */
        public int getOverlayY() {
            // The margin alone, so the overlay sits margin pixels above the bottom edge.
            return margin;
        }

        private float overlayScale() {
            // The larger shrink factor, so both sides fit a quarter of the frame. A bitmap smaller
            // than that gets a factor below 1 and is enlarged: 160x90 in 1280x720 gives max(0.5,
            // 0.5) = 0.5, drawn at 320x180.
            return Math.max(overlayBitmap.getWidth() / (width / 4.0f), overlayBitmap.getHeight() / (height / 4.0f));
        }
    }
}

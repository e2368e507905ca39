/*
 * Muxes encoder output into an MP4 at outputPath while keeping the recording's own clock. prepare
 * creates the MediaMuxer and prepares the encoders; the encoders then call addTrack once per
 * output format and writeSample once per buffer, and the muxer starts only when every expected
 * track has been added. pause, resume, stop and getElapsedTime share the microsecond fields under
 * this object's lock. pausedTotalUs is subtracted from every sample, so the file has no gap where
 * a pause was. stop finishes on a worker thread and reports back through the main-thread handler.
 */
package com.dravelor.livestreaming.videoeditor.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.dravelor.livestreaming.videoeditor.codec.BaseEncoder;
import com.dravelor.livestreaming.videoeditor.codec.EncoderParams;
import com.dravelor.livestreaming.videoeditor.recording.RecorderListener;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the encoders' output into one MP4 file: the video track and, when an audio encoder is
 * attached, the audio track. Paused time is left out of the timestamps. States go to the listener
 * on the main thread: 24578 started, 24579 paused, 24580 resumed, a duration tick every second,
 * and onRecordingFinished(path) once the file is closed.
 */
public class ScreenMuxer extends EncoderParams {
    public static final int STATE_STARTED = 24578;
    public static final int STATE_PAUSED = 24579;
    public static final int STATE_RESUMED = 24580;

    private final String outputPath;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each encoder to its muxer track index; samples from an encoder missing here are dropped
     * in writeSample.
     */
    private final Map<BaseEncoder, Integer> tracks = new HashMap<>();
    private final Map<Integer, Long> lastTimestamps = new HashMap<>();
    private RecorderListener listener;
    private MediaMuxer muxer;
    private int expectedTracks;
    private BaseEncoder videoEncoder;
    /**
     * Set by requestKeyFrame; while it holds, video samples are dropped until one flagged as a key
     * frame arrives.
     */
    private boolean waitingForKeyFrame;
    private boolean muxerStarted;
    /**
     * Volatile because the stop thread and durationTick read or clear these outside the
     * synchronized methods.
     */
    private volatile boolean started;
    private volatile boolean stopping;
    private boolean paused;
    /**
     * Microseconds from nowUs; startTimeUs and stopTimeUs stay 0 until start and stop, and
     * getElapsedTime treats 0 as "not yet".
     */
    private long startTimeUs;
    private long stopTimeUs;
    private long pauseStartUs;
    private long pausedTotalUs;

    /**
     * Reposts itself every 1000 ms while started, so the listener gets one duration tick per
     * second; clearing started ends the chain.
     */
    private final Runnable durationTick = new Runnable() {
        @Override
        public void run() {
            if (started) {
                if (listener != null) {
                    listener.onDurationChanged(getElapsedTime());
                }
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    public ScreenMuxer(String outputPath) {
        super(null);
        this.outputPath = outputPath;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * The muxer must exist before the encoders are prepared, because addTrack writes into it; the
     * prepared encoder count is how many tracks addTrack waits for.
     */
    public void prepare() throws IOException {
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        prepareEncoders();
        expectedTracks = countPreparedEncoders();
    }

    /**
     * startTimeUs is taken before the encoders start, so the elapsed time covers everything they
     * produce; the first tick comes 1000 ms after STATE_STARTED.
     */
    public void start() {
        startTimeUs = nowUs();
        pausedTotalUs = 0;
        paused = false;
        startEncoders();
        started = true;
        postState(STATE_STARTED);
        mainHandler.postDelayed(durationTick, 1000);
    }

    /**
     * Ignored unless recording and not already paused; from here writeSample drops every sample
     * until resume.
     */
    public synchronized void pause() {
        if (!started || paused) {
            return;
        }
        paused = true;
        pauseStartUs = nowUs();
        pauseEncoders(true);
        postState(STATE_PAUSED);
    }

    public synchronized void resume() {
        if (!started || !paused) {
            return;
        }
        // Adds this pause's length to the offset removed from later timestamps; e.g. a pause from
        // 10 s to 13 s adds 3,000,000 µs, so a sample at 14 s is written at 11 s.
        pausedTotalUs += nowUs() - pauseStartUs;
        paused = false;
        pauseEncoders(false);
        requestKeyFrame();
        postState(STATE_RESUMED);
    }

    /** Finishes the encoders and closes the file off the main thread, then reports the path. */
    @Override
    public void stop() {
        if (!started || stopping) {
            return;
        }
        // Set before the worker starts, so a second stop call returns at once.
        stopping = true;
        synchronized (this) {
            stopTimeUs = nowUs();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The encoders are stopped before the muxer closes, so their last samples can
                // still reach writeSample; the close takes the lock so that no writeSample runs
                // during it.
                stopEncoders();
                synchronized (ScreenMuxer.this) {
                    closeMuxer();
                }
                started = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.removeCallbacks(durationTick);
                        if (listener != null) {
                            listener.onRecordingFinished(outputPath);
                        }
                    }
                });
            }
        }, "ScreenMuxerStop").start();
    }

    public boolean isStarted() {
        return started;
    }

    /** Recorded milliseconds, paused time left out. */
    public synchronized long getElapsedTime() {
        if (startTimeUs == 0) {
            return 0;
        }
        // The end is frozen at stop, and a pause still running counts up to the end; e.g. started
        // at 0 and stopped at 20 s with 5 s paused gives (20,000,000 − 5,000,000) / 1000 = 15,000
        // ms.
        long end = stopTimeUs != 0 ? stopTimeUs : nowUs();
        long pausedUs = pausedTotalUs + (paused ? end - pauseStartUs : 0);
        return (end - startTimeUs - pausedUs) / 1000;
    }

    @Override
    protected synchronized int addTrack(BaseEncoder encoder, MediaFormat format) {
        // Tracks cannot be added once the muxer has started, so a later format change keeps the
        // encoder's existing track, or gets -1 if it never had one.
        if (muxerStarted) {
            Logger.warn("ScreenMuxer: format changed after start");
            return tracks.containsKey(encoder) ? tracks.get(encoder) : -1;
        }
        int track = muxer.addTrack(format);
        tracks.put(encoder, track);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            videoEncoder = encoder;
        }
        // The muxer starts only when every prepared encoder has a track; with video and audio, the
        // second addTrack starts it and asks for a key frame.
        if (tracks.size() == expectedTracks) {
            muxer.start();
            muxerStarted = true;
            requestKeyFrame();
        }
        return track;
    }

    @Override
    protected synchronized void writeSample(BaseEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info) {
        Integer track = tracks.get(encoder);
        // Drops samples that come before the muxer starts, from unknown encoders, while paused,
        // and codec config buffers.
        if (!muxerStarted || track == null || paused || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (encoder == videoEncoder && waitingForKeyFrame) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                return;
            }
            waitingForKeyFrame = false;
        }
        long timestamp = info.presentationTimeUs - pausedTotalUs;
        Long last = lastTimestamps.get(track);
        // A sample earlier than the time removed by pauses, or earlier than the track's previous
        // sample, is dropped so each track's timestamps never go backwards.
        if (timestamp < 0 || (last != null && timestamp < last)) {
            return;
        }
        lastTimestamps.put(track, timestamp);
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        sample.set(info.offset, info.size, timestamp, info.flags);
        muxer.writeSampleData(track, data, sample);
    }

    /** The video after a start or a pause begins with a key frame, so it decodes on its own. */
    private void requestKeyFrame() {
        if (videoEncoder != null) {
            waitingForKeyFrame = true;
            videoEncoder.requestKeyFrame();
        }
    }

    private void closeMuxer() {
        if (muxer == null) {
            return;
        }
        try {
            // MediaMuxer.stop is only valid on a started muxer; state errors are logged, and the
            // fields are cleared either way.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        } catch (IllegalStateException e) {
            Logger.error("ScreenMuxer close", e);
        }
        muxer = null;
        muxerStarted = false;
    }

    private void postState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordingStateChanged(state);
                }
            }
        });
    }

    private static long nowUs() {
        return System.nanoTime() / 1000L;
    }

    /** Recording options: the video size, rate and watermark of one recording. */
    public static class EncodeOptions extends EncoderParams.RecordParams {
        public enum Orientation {
            LANDSCAPE, PORTRAIT
        }

        private boolean showTouch;
        private Orientation orientation = Orientation.PORTRAIT;

        public void setShowTouch(boolean showTouch) {
            this.showTouch = showTouch;
        }

        public void setOrientation(Orientation orientation) {
            this.orientation = orientation;
        }
    }
}

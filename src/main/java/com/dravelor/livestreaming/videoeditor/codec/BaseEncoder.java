/*
 * Wraps one MediaCodec whose life its EncoderParams drives. startEncoding opens the input gate,
 * writeBuffer queues input and drain pushes output to the params. stopEncoding ends with end of
 * stream, a bounded drain, then stop and release. Every method but requestKeyFrame and
 * getPresentationTimeUs touches the codec under lock and checks that encoder is set. The params
 * learn the output format through addTrack and hear of the release through onEncoderReleased.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.media.MediaCodec;
import android.os.Bundle;

import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder attached to an EncoderParams: it registers itself on construction, hands
 * every encoded buffer to the params and reports its output format as a track.
 */
public abstract class BaseEncoder {
    /**
     * 10 ms wait for a free input or ready output buffer before one call gives up.
     */
    private static final long TIMEOUT_US = 10000;

    final EncoderParams params;
    final WeakReference<EncoderParams> callbackRef;
    final Object lock = new Object();
    MediaCodec encoder;
    /**
     * Stays -1 until the codec reports its output format.
     */
    int trackIndex = -1;
    /** End of stream has been signalled on the input side. */
    volatile boolean endOfStream;
    volatile boolean stopped;
    volatile boolean running;
    volatile boolean stopRequested;
    volatile boolean paused;
    volatile boolean pauseCoverShown;
    /**
     * Set once the end-of-stream buffer has come out; drain then does nothing more.
     */
    private boolean outputDone;
    /**
     * Timestamp of the last sample passed on; getPresentationTimeUs never returns less.
     */
    private long prevPresentationTimeUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    BaseEncoder(EncoderParams params) {
        this.params = params;
        this.callbackRef = new WeakReference<>(params);
        // Registration happens here, so the params hold the encoder before it is prepared.
        params.register(this);
    }

    abstract void prepare() throws IOException;

    void startEncoding() {
        synchronized (lock) {
            // outputDone is reset under the lock, so an encoder started again drains once more
            // after an earlier end of stream.
            running = true;
            stopRequested = false;
            outputDone = false;
            lock.notifyAll();
        }
    }

    /** Signals end of stream, drains what the codec still holds, then stops and releases it. */
    void stopEncoding() {
        synchronized (lock) {
            // A second stop, or a stop with no codec, only records the request.
            if (stopRequested || encoder == null) {
                stopRequested = true;
                return;
            }
            stopRequested = true;
        }
        signalEndOfStream();
        // When the codec yields nothing, each drain waits one TIMEOUT_US, so this gives up after
        // about 50 × 10 ms = 0.5 s.
        for (int i = 0; i < 50 && !outputDone && encoder != null; i++) {
            drain();
        }
        stop();
        releaseResources();
    }

    protected void stop() {
        synchronized (lock) {
            running = false;
            // stopped keeps encoder.stop from being called twice.
            if (encoder != null && !stopped) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    Logger.error("BaseEncoder stop", e);
                }
            }
            stopped = true;
        }
    }

    protected void releaseResources() {
        synchronized (lock) {
            if (encoder != null) {
                try {
                    encoder.release();
                } catch (IllegalStateException e) {
                    Logger.error("BaseEncoder release", e);
                }
                encoder = null;
            }
        }
        // Called outside the lock, and also when there was no codec to release.
        params.onEncoderReleased(this);
    }

    protected void signalEndOfStream() {
        // A null buffer makes writeBuffer queue the end-of-stream flag, stamped with the current
        // clock.
        writeBuffer(null, 0, getPresentationTimeUs());
        endOfStream = true;
    }

    /** Queues raw input; a length of 0 or less queues the end of stream. */
    void writeBuffer(ByteBuffer buffer, int length, long presentationTimeUs) {
        synchronized (lock) {
            // Input before startEncoding or after release is dropped silently.
            if (!running || encoder == null) {
                return;
            }
            try {
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    // No free input buffer within 10 ms: this input is dropped, not retried.
                    return;
                }
                ByteBuffer input = encoder.getInputBuffer(index);
                input.clear();
                // Precondition: the buffer's remaining bytes equal length, since put copies all
                // remaining bytes while queueInputBuffer declares length.
                if (buffer != null && length > 0) {
                    input.put(buffer);
                    encoder.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                } else {
                    encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            } catch (IllegalStateException e) {
                Logger.error("BaseEncoder writeBuffer", e);
            }
        }
    }

    /** Hands every buffer the codec has ready to the params; buffers made while paused are dropped. */
    void drain() {
        synchronized (lock) {
            // After the end-of-stream buffer nothing is dequeued again.
            if (encoder == null || outputDone) {
                return;
            }
            try {
                while (true) {
                    int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        return;
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The params choose the track index; the RTMP params give video 0 and
                        // audio 1.
                        trackIndex = params.addTrack(this, encoder.getOutputFormat());
                    } else if (index >= 0) {
                        ByteBuffer data = encoder.getOutputBuffer(index);
                        if (data != null && bufferInfo.size > 0
                                && (!paused || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)) {
                            data.position(bufferInfo.offset);
                            data.limit(bufferInfo.offset + bufferInfo.size);
                            params.writeSample(this, data, bufferInfo);
                            // Only samples passed on raise the floor used by
                            // getPresentationTimeUs.
                            prevPresentationTimeUs = bufferInfo.presentationTimeUs;
                        }
                        // Sent or dropped, every buffer goes back to the codec.
                        encoder.releaseOutputBuffer(index, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                            return;
                        }
                    }
                }
            } catch (IllegalStateException e) {
                Logger.error("BaseEncoder drain", e);
            }
        }
    }

    public void requestKeyFrame() {
        // Read once into a local so a concurrent release cannot clear it between the check and the
        // call; a released codec throws IllegalStateException, which is logged.
        MediaCodec codec = encoder;
        if (codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                codec.setParameters(params);
            } catch (IllegalStateException e) {
                Logger.error("BaseEncoder requestKeyFrame", e);
            }
        }
    }

    long getPresentationTimeUs() {
        long result = System.nanoTime() / 1000L;
        // Clamped so timestamps never go backwards: a clock of 5,000 µs after a sample at 6,000 µs
        // returns 6,000.
        return result < prevPresentationTimeUs ? prevPresentationTimeUs : result;
    }
}

// Stand-in for the device's hardware encoders (MediaCodec), on top of Robolectric's ShadowMediaCodec
// (synchronous buffers, the codec of HostDevice per MIME type). An encoder started by this shadow
// first puts out its codec-config buffer (H.264: Annex-B SPS + PPS; AAC: the AudioSpecificConfig,
// flagged BUFFER_FLAG_CODEC_CONFIG); an encoder with an input Surface (createInputSurface) then
// encodes 30 frames a second of that surface, each a stand-in H.264 NAL unit (IDR every 30th and
// after a sync-frame request, flagged BUFFER_FLAG_KEY_FRAME), timed by System.nanoTime like a
// SurfaceTexture frame; signalEndOfInputStream ends the stream.
package com.dravelor.livestreaming.videoeditor.host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    /** Set while the shadow queues its own config buffer, which the codec passes through as it is. */
    static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);

    private boolean isEncoder;
    private boolean surfaceInput;
    private volatile boolean framesRunning;
    private volatile long lastPtsUs;
    private volatile boolean keyFrameRequested;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        isEncoder = encoder;
        // A codec created by name is an encoder when the codec list says so.
        if (!nameIsType) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                isEncoder |= info.getName().equals(name) && info.isEncoder();
            }
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        surfaceInput = true;
        return new Surface();
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        MediaFormat format = ReflectionHelpers.getField(this, "inputFormat");
        if (!isEncoder || format == null || ReflectionHelpers.<Boolean>getField(this, "isAsync")) {
            return;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        byte[] config = HostDevice.codecConfig(mime);
        if (config != null) {
            feed(config, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 100000);
        }
        if (surfaceInput) {
            startFrames();
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        framesRunning = false;
        feed(new byte[0], lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 100000);
    }

    @Implementation
    protected void setParameters(Bundle params) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            keyFrameRequested = true;
        }
    }

    @Implementation
    protected void native_stop() {
        framesRunning = false;
    }

    @Implementation
    protected void native_release() {
        framesRunning = false;
    }

    private void startFrames() {
        framesRunning = true;
        Thread thread = new Thread(() -> {
            long frame = 0;
            while (framesRunning) {
                long ptsUs = System.nanoTime() / 1000;
                boolean key = frame % 30 == 0 || keyFrameRequested;
                if (key) {
                    keyFrameRequested = false;
                }
                try {
                    if (feed(HostDevice.videoFrame(frame, key), ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, 0)) {
                        frame++;
                    }
                    Thread.sleep(33);
                } catch (InterruptedException | RuntimeException e) {
                    framesRunning = false;
                }
            }
        }, "HostEncoderFrames");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues one input buffer; false when the codec has none free within the timeout. */
    private synchronized boolean feed(byte[] data, long ptsUs, int flags, long timeoutUs) {
        int index = native_dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = getBuffers(true)[index];
        input.clear();
        input.put(data);
        RAW.set(true);
        try {
            native_queueInputBuffer(index, 0, data.length, ptsUs, flags);
        } finally {
            RAW.set(false);
        }
        lastPtsUs = Math.max(lastPtsUs, ptsUs);
        return true;
    }
}

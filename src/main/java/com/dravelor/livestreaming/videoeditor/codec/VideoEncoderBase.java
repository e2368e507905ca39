/*
 * Creates and configures an H.264 MediaCodec encoder that takes its frames through an input
 * Surface. prepareInputSurface resets the base encoder's stream flags and picks the first regular
 * encoder that supports video/avc with a surface color format. It then configures the codec from
 * the record parameters and returns its input surface. Subclasses start the codec and render into
 * that surface. Input ends through signalEndOfInputStream, as surface input has no input buffers
 * to mark.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;

public abstract class VideoEncoderBase extends BaseEncoder {
    EncoderParams.RecordParams config;
    int height;
    int width;

    VideoEncoderBase(EncoderParams params, EncoderParams.RecordParams config) {
        super(params);
        this.config = config;
        this.height = config.getHeight();
        this.width = config.getWidth();
    }

    private MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        // COLOR_FormatSurface: input comes through createInputSurface, not through
        // input buffers.
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger("max-input-size", 0);
        format.setInteger("bitrate", this.config.getBitrate());
        format.setInteger("frame-rate", this.config.getFrameRate());
        // Integer division gives a keyframe interval in seconds: 24 fps gives 2, 30 fps gives 1,
        // and any rate above 48 gives 0.
        format.setInteger("i-frame-interval", 48 / this.config.getFrameRate());
        return format;
    }

    private boolean isSurfaceFormat(int format) {
        // Any value at or above COLOR_FormatSurface counts as a surface format.
        return format >= MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    }

    private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities;
        try {
            // Raised priority covers only the capability query, and finally restores normal
            // priority even if it throws.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        int colorFormat = 0;
        // The loop stops at the first surface format; 0 means none was found.
        for (int j = 0; j < capabilities.colorFormats.length && colorFormat == 0; j++) {
            int format = capabilities.colorFormats[j];
            if (isSurfaceFormat(format)) {
                colorFormat = format;
            }
        }
        if (colorFormat == 0) {
            Logger.warn("LiveScreenEncoder couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        } else {
            Logger.info("LiveScreenEncoder find a good color format = " + colorFormat);
        }
        return colorFormat;
    }

    private MediaCodecInfo selectCodec(String mimeType) {
        // Lists regular codecs. Returns the first encoder that supports the type and offers
        // a surface color format, or null.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // Each iteration calls getCodecInfos again to index into the array.
        int numCodecs = codecList.getCodecInfos().length;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = codecList.getCodecInfos()[i];
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    // Only a positive color format selects a codec, so an encoder with no surface
                    // format is skipped.
                    if (mimeType.equalsIgnoreCase(type) && selectColorFormat(codecInfo, mimeType) > 0) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void signalEndOfStream() {
        try {
            this.encoder.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // endOfStream is set even when the codec rejects the signal, so the drain side still sees
        // the stream as ended.
        this.endOfStream = true;
    }

    public int getVideoHeight() {
        return this.height;
    }

    public int getVideoWidth() {
        return this.width;
    }

    Surface prepareInputSurface() throws IOException {
        // Resets the stream state so a reused encoder object starts a clean run.
        this.trackIndex = -1;
        this.endOfStream = false;
        this.stopped = false;
        MediaCodecInfo codecInfo = selectCodec("video/avc");
        if (codecInfo == null) {
            throw new IllegalArgumentException("Unable to find an appropriate codec for video/avc");
        }
        Logger.info("LiveVideoEncoderBase selected codec: " + codecInfo.getName());
        MediaFormat format = createFormat();
        this.encoder = MediaCodec.createByCodecName(codecInfo.getName());
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return this.encoder.createInputSurface();
    }
}

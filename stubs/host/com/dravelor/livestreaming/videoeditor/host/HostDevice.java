// Stand-in for the parts of a device the screen recorder, the screenshot and the live stream use:
// the overlay permission a fresh install has not got, its shared storage (mounted, in Robolectric's folder for it) and media store (MediaStoreProvider),
// the codec list (an H.264 encoder taking surface input, colour format COLOR_FormatSurface, and an
// AAC encoder), the microphone (silence, delivered at the real rate), the screen-capture consent
// screen, and the shadows of HostMediaCodec, HostMediaProjection(Manager) and HostImage. Tests and the
// start command call install() once the application exists and run with SHADOWS.
package com.dravelor.livestreaming.videoeditor.host;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.os.Binder;
import android.os.Environment;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class HostDevice {
    public static final Class<?>[] SHADOWS = {HostMediaCodec.class, HostMediaProjectionManager.class,
            HostMediaProjection.class, HostImage.class, AppOps.class};
    public static final ComponentName CAPTURE_PROMPT = new ComponentName("com.android.systemui",
            "com.android.systemui.mediaprojection.MediaProjectionPermissionActivity");

    private static final int COLOR_FORMAT_SURFACE = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8, 0x40};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    /** AudioSpecificConfig: AAC LC, 44100 Hz, one channel. */
    private static final byte[] ASC = {0x12, 0x08};
    /** One raw AAC frame of silence for one channel. */
    private static final byte[] SILENT_AAC = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};

    private HostDevice() {
    }

    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a fresh install, the app may not draw over other apps until the user allows it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        MediaStoreProvider.install();
        MediaCodecInfo.CodecProfileLevel avcLevel = new MediaCodecInfo.CodecProfileLevel();
        avcLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        avcLevel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.encoder.avc")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcLevel})
                        .setColorFormats(new int[]{COLOR_FORMAT_SURFACE})
                        .build())
                .build());
        MediaCodecInfo.CodecProfileLevel aacLevel = new MediaCodecInfo.CodecProfileLevel();
        aacLevel.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.encoder.aac")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{aacLevel})
                        .build())
                .build());
        ShadowMediaCodec.CodecConfig avc = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(SPS)));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(PPS)));
                    }
                });
        // The same encoder whether created by type or by its name
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, avc);
        ShadowMediaCodec.addEncoder("host.encoder.avc", avc);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (HostMediaCodec.RAW.get()) {
                            out.put(in);
                        } else if (in.hasRemaining()) {
                            in.position(in.limit());
                            out.put(SILENT_AAC);
                        }
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(ASC.clone()));
                    }
                }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int count = Math.min(buffer.remaining(), sizeInBytes);
                try {
                    Thread.sleep(count * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < count; i++) {
                    buffer.put(buffer.position() + i, (byte) 0);
                }
                buffer.position(buffer.position() + count);
                return count;
            }
        });
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(CAPTURE_PROMPT);
    }

    /**
     * Does the user's part of the capture consent the activity asked for: RESULT_OK with a result
     * intent when accepted, RESULT_CANCELED otherwise. False when no such request is pending.
     */
    public static boolean answerScreenCapture(Activity activity, boolean accept) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || !CAPTURE_PROMPT.equals(request.intent.getComponent())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accept ? new Intent() : null);
        return true;
    }

    /** The codec-config buffer an encoder of this MIME type puts out first. */
    static byte[] codecConfig(String mime) {
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            byte[] sps = annexB(SPS);
            byte[] pps = annexB(PPS);
            byte[] config = new byte[sps.length + pps.length];
            System.arraycopy(sps, 0, config, 0, sps.length);
            System.arraycopy(pps, 0, config, sps.length, pps.length);
            return config;
        }
        return MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) ? ASC.clone() : null;
    }

    /** One encoded frame: an IDR or a non-IDR slice NAL unit in Annex-B form. */
    static byte[] videoFrame(long number, boolean key) {
        byte[] nal = new byte[64];
        nal[0] = (byte) (key ? 0x65 : 0x41);
        nal[1] = (byte) (key ? 0x88 : 0x9A);
        for (int i = 2; i < nal.length; i++) {
            nal[i] = (byte) (number + i);
        }
        return annexB(nal);
    }

    private static byte[] annexB(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /** The device's app-ops check by op number answers from the modes set, as checkOpNoThrow does. */
    @Implements(AppOpsManager.class)
    public static class AppOps extends ShadowAppOpsManager {
        @Implementation
        protected int checkOp(int op, int uid, String packageName) {
            return checkOpNoThrow(op, uid, packageName);
        }
    }
}

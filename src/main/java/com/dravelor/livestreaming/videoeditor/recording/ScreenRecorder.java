/*
 * Runs one screen recording, from permission requests to a running encoder and back to stopped.
 * requestScreenCapture marks the recorder as starting and passes itself to FakeActivity.request.
 * start, given an Activity, checks the audio permission, asks for it if needed, and launches the
 * system capture prompt, whose answer arrives in onActivityResult. A granted answer shows a
 * countdown, and when that ends startProjection builds a ScreenMuxer with a video encoder and, if
 * enabled, an audio encoder, then starts it. Each refusal or failure on that path goes through
 * resetState; pause, resume, stop and the queries act on the engine only when one exists.
 */
package com.dravelor.livestreaming.videoeditor.recording;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dravelor.livestreaming.videoeditor.activities.BaseFunction;
import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.base.ActivityCallback;
import com.dravelor.livestreaming.videoeditor.codec.AudioEncoder;
import com.dravelor.livestreaming.videoeditor.codec.ScreenEncoder;
import com.dravelor.livestreaming.videoeditor.encode.ScreenMuxer;
import com.dravelor.livestreaming.videoeditor.render.FrameFilter.WatermarkPosition;
import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.floating.CountdownView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

public class ScreenRecorder extends ActivityCallback {
    /**
     * onActivityResult and onRequestPermissionsResult compare against these codes to recognise the
     * requests made here.
     */
    private static final int REQUEST_SCREEN_CAPTURE_CODE = 34644;
    private static final int REQUEST_RECORD_AUDIO_CODE = 34595;

    private final Context context;
    private final MediaProjectionManager projectionManager;
    /**
     * Null until startProjection creates it, and set back to null if that start throws; the public
     * methods and the screen-off receiver check it for null before use.
     */
    private ScreenMuxer engine;
    /**
     * True from requestScreenCapture until the engine has started or resetState runs.
     */
    private boolean starting;
    /**
     * Set only when the context itself implements RecorderListener; otherwise it stays null and no
     * callbacks are sent.
     */
    private RecorderListener listener;
    private CountdownView countdown;

    public ScreenRecorder(Context context) {
        this.context = context;

        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        }

        countdown = new CountdownView(context);

        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The returned instance is not kept; only the call is made here.
        TaskExecutor.getInstance();
    }

    /**
     * Every refusal and failure path in this class ends here, so the listener learns the attempt
     * is over and isStarting turns false again.
     */
    private void resetState() {
        if (listener != null) {
            listener.onRecordingStateChanged(24582);
        }

        starting = false;
    }

    /**
     * The setting stores an index into COUNTDOWN, with a default of 1; the entry found there is
     * what the countdown is shown with.
     */
    private static int getCountdownSeconds() {
        return RecordingConstants.COUNTDOWN[SettingsStore.INSTANCE.getInt("setting_countdown", 1)];
    }

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Logger.info("mRecorderReceiver Intent.ACTION_SCREEN_OFF");
                boolean keepRecordWhenScreenOff = SettingsStore
                        .INSTANCE
                        .getBoolean("setting_keep_record_when_screen_off", false);

                // Only a started engine is stopped; with no engine, or one not yet started, the
                // broadcast is ignored.
                if (!keepRecordWhenScreenOff && engine != null && engine.isStarted()) {
                    stop();
                }
            }
        }
    };

    /**
     * Registration happens only after the engine starts, so stop can run when no receiver is
     * registered.
     */
    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenOffReceiver, filter);
    }

    private void unregisterScreenOffReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when stop follows a failed start; that exception is swallowed
        // here.
        try {
            context.unregisterReceiver(screenOffReceiver);
        } catch (RuntimeException e) {
            e.fillInStackTrace();
        }
    }

    /**
     * The first request only saves the flag and shows the system prompt. On later requests, a
     * false rationale answer means the user asked not to be prompted again, so a dialog from
     * DeviceUtils is shown and the attempt is reset. Otherwise the system prompt is shown again,
     * and its answer comes back through onRequestPermissionsResult.
     */
    private void requestAudioPermission(Activity activity) {
        boolean isFirstTime = !SettingsStore.INSTANCE.getBoolean("has_permission_audio_dialog", false);
        if (isFirstTime) {
            SettingsStore.INSTANCE.putBoolean("has_permission_audio_dialog", true);
        }

        boolean appSettingOpen = !isFirstTime && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

        if (appSettingOpen) {
            DeviceUtils.createPermissionDialog(activity, true).show();
            resetState();
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_CODE
            );
        }
    }

    /**
     * Runs when the countdown finishes, with the resultCode and data kept from onActivityResult; a
     * null projection ends the attempt.
     */
    private void startProjection(int resultCode, Intent data) {
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            resetState();
            return;
        }
        Size targetResolution = RecordingSettings.getResolution();
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);

        // In landscape the reported screen width and height are swapped before scaling.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = DeviceUtils.getScreenHeight(context);
            height = DeviceUtils.getScreenWidth(context);
        }

        // keep the screen's aspect ratio at the target width
        height = Math.round(height * ((float) targetResolution.getWidth() / width));
        width = targetResolution.getWidth();

        Size encodeResolution = new Size(width, height);

        try {
            String fileName = StorageUtils.getVideoFilePath();

            // The encoder objects created below receive the engine, but no reference to them is
            // kept here; only engine is used afterwards.
            engine = new ScreenMuxer(fileName);

            // The watermark is always loaded, then recycled and dropped when the watermark setting
            // is off, which leaves the overlay null.
            Bitmap watermark = BaseFunction.loadWatermark(context);
            if (!SettingsStore.INSTANCE.getBoolean("setting_watermark", true)) {
                BitmapUtils.recycle(watermark);
                watermark = null;
            }

            ScreenMuxer.EncodeOptions options = new ScreenMuxer.EncodeOptions();
            options.setFrameRate(RecordingSettings.getFrameRate());
            options.setWidth(encodeResolution.getWidth());
            options.setHeight(encodeResolution.getHeight());
            options.setBitrate(RecordingSettings.getBitrate(encodeResolution.getWidth(), encodeResolution.getHeight()));
            options.setDensityDpi(context.getResources().getDisplayMetrics().densityDpi);
            options.setShowTouch(SettingsStore.INSTANCE.getBoolean("setting_show_touches", false));
            // Takes the EGL context current on the calling thread, or EGL_NO_CONTEXT if none is
            // current.
            options.setEglContext(EGL14.eglGetCurrentContext());
            options.setOverlayBitmap(watermark);
            options.setOrientation(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ScreenMuxer.EncodeOptions.Orientation.LANDSCAPE
                    : ScreenMuxer.EncodeOptions.Orientation.PORTRAIT);
            // A 5 dp margin, converted to pixels, keeps the watermark off the bottom-right edges.
            options.setMargin(DeviceUtils.dpToPx(5));
            options.setWatermarkPosition(WatermarkPosition.BOTTOM_RIGHT);

            new ScreenEncoder(engine, projection, options);

            // Audio is recorded unless the setting is turned off; it defaults to on.
            if (SettingsStore.INSTANCE.getBoolean("setting_record_audio", true)) {
                new AudioEncoder(engine);
            }

            // starting is cleared and the screen-off receiver registered only once prepare and
            // start have both returned without throwing.
            engine.setListener(listener);
            engine.prepare();
            engine.start();

            starting = false;

            registerScreenOffReceiver();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("onActivityResult " + e.getMessage());
            // Nothing of the failed start is kept: the half-built engine goes and the projection
            // stops.
            engine = null;
            projection.stop();
            resetState();
        }
    }

    /**
     * A granted capture result arms the countdown and finishes the passed activity at once; the
     * projection is created only when the countdown ends. Any other request code or result is
     * handled as a denial: a toast, the activity finished, and the state reset.
     */
    @Override
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SCREEN_CAPTURE_CODE && resultCode == Activity.RESULT_OK) {
            countdown.setListener(new CountdownView.OnFinishListener() {
                @Override
                public void onFinished() {
                    startProjection(resultCode, data);
                }
            });

            countdown.show(getCountdownSeconds());

            activity.finish();
        } else {
            ToastUtils.showAppToast("Screen Cast Permission Denied");
            activity.finish();
            resetState();
        }
    }

    /**
     * The state code is reported before anything else. Then the capture prompt is launched
     * directly, or requestAudioPermission runs first when audio permission is missing.
     */
    @Override
    public void start(Activity activity) {
        if (listener != null) {
            listener.onRecordingStateChanged(24577);
        }

        boolean hasAudioPermission = DeviceUtils.hasRecordAudioPermission(activity);

        if (hasAudioPermission) {
            try {
                // Creating or launching the capture intent can throw on devices without capture
                // support; that case is reported with a toast and the state is reset.
                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE_CODE);
            } catch (RuntimeException e) {
                ToastUtils.showAppToast("Sorry!! Your device can't recorder!!");
                resetState();
            }

        } else {
            requestAudioPermission(activity);

        }


    }

    /**
     * Only a grant for the audio request made above continues to the capture prompt. A denial, an
     * empty result or any other request code resets the state and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(
            Activity activity,
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        if (
                requestCode == REQUEST_RECORD_AUDIO_CODE
                        && permissions.length > 0
                        && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE_CODE);
        } else {
            resetState();
            activity.finish();
        }
    }

    /**
     * Returns 0 when no engine exists.
     */
    public long getRecordingDuration() {
        return engine != null ? engine.getElapsedTime() : 0;
    }

    public boolean isStarting() {
        return starting;
    }

    public boolean isEngineActive() {
        return engine != null && engine.isStarted();
    }

    /**
     * pause and resume do nothing when no engine exists.
     */
    public void pause() {
        if (engine != null) {
            engine.pause();
        }
    }

    public void resume() {
        if (engine != null) {
            engine.resume();
        }
    }

    /**
     * starting is set before FakeActivity.request, so isStarting reports true while the
     * permission, capture and countdown steps run.
     */
    public void requestScreenCapture() {
        starting = true;
        FakeActivity.request(context, this);
    }

    /**
     * The receiver is unregistered first, so a later screen-off broadcast cannot call stop again;
     * engine keeps its reference after stopping.
     */
    public void stop() {
        unregisterScreenOffReceiver();
        if (engine != null) {
            engine.stop();
        }
    }
}

/*
 * Runs a live screen stream as a service that is both bound and started. onCreate builds the
 * RtmpStreamer and the overlay, with this service as their callback. A bound client then sets a
 * StreamStateListener and Encoder settings, which starts the engine with the stream name.
 * startLive goes foreground, starts screen capture and the encoder thread, creates the options
 * dialog and starts the duration timer. Connection states are passed on to the listener, and end
 * states tear everything down; overlay menu and options dialog choices drive pause, stop, mute,
 * watermark, show touches and share.
 */
package com.dravelor.livestreaming.videoeditor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.stream.RtmpStreamer;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionListener;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionState;
import com.dravelor.livestreaming.videoeditor.encoder.Encoder;
import com.dravelor.livestreaming.videoeditor.encoder.EncoderListener;
import com.dravelor.livestreaming.videoeditor.twitch.ui.StreamOptionsDialog;
import com.dravelor.livestreaming.videoeditor.overlay.LiveOverlayController;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.callback.CameraCallback;
import com.dravelor.livestreaming.videoeditor.settings.SettingItemFactory;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog2;
import com.dravelor.livestreaming.videoeditor.ui.notification.NotificationBuilder;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The service registers itself as the callback with the streamer, the encoder settings, the
 * overlay and the options dialog, so all their events arrive here.
 */
public class LiveService extends Service implements ConnectionListener,
        EncoderListener, CameraCallback,
        StreamOptionsDialog.OptionListener {

    /**
     * Null until setLiveSettings stores a value; startLive, teardown and the share option all read
     * it.
     */
    private Encoder liveSettings;

    private LiveOverlayController floatingOverlay;
    private StreamOptionsDialog optionsDialog;

    private RtmpStreamer liveEngine;

    private StreamStateListener listener;

    private long startTime;
    /**
     * Set when the stream is paused and read on resume. It is never reset, so the
     * greater-than-zero check only rules out the never-paused case.
     */
    private long pauseTime;

    private Timer timer;

    /**
     * Shown duration is now minus startTime. Pauses are taken out by moving startTime in onMenuAction,
     * not here.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // While the video is paused nothing is written, so the overlay holds its last shown
            // duration until resume.
            if (floatingOverlay != null && !liveEngine.isVideoPaused()) {
                floatingOverlay.setDuration(System.currentTimeMillis() - startTime);
            }
        }
    };

    /**
     * Resets startTime to now and replaces any earlier timer. The first tick runs at once and then
     * every 500 ms. The Timer thread only hands updateTask to TaskExecutor and never touches the
     * overlay itself.
     */
    private void startTimer() {
        startTime = System.currentTimeMillis();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskExecutor.getInstance().runOnMainThread(updateTask);

            }
        }, 0, 500);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and each one hands back this same service instance.
        return new LiveBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("LiveService", "onCreate");
        liveEngine = new RtmpStreamer(this, this);
        floatingOverlay = new LiveOverlayController(this);
        floatingOverlay.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("LiveService", "onStartCommand");
        // The intent is not read; START_STICKY asks the system to recreate the service if it is
        // killed.
        return START_STICKY;
    }

    public boolean isLiveActive() {
        // False before onCreate has built the engine, and false whenever the engine is not
        // encoding.
        return liveEngine != null && liveEngine.isEncoding();
    }

    public void setListener(StreamStateListener listener) {
        this.listener = listener;
    }

    public void setCameraEnabled(boolean enabled) {
        if (optionsDialog != null) {
            optionsDialog.setCameraSwitch(enabled);
        }
    }

    public void setLiveSettings(Encoder settings) {
        // A null argument is ignored, so any earlier settings and engine state stay as they were.
        if (settings == null) {
            return;
        }
        this.liveSettings = settings;
        if (liveEngine != null) {
            // The engine is started again with the stream name on every non-null call.
            liveEngine.start(liveSettings.getStreamName());
        }
    }

    /**
     * Precondition: setLiveSettings has already stored non-null settings, or
     * liveSettings.getWidth() throws. optionsDialog exists only from here on, so setCameraEnabled
     * does nothing before the first start.
     */
    public void startLive(int code, Intent data) {
        if (liveEngine != null) {
            // Starting itself turns the service into a started service, so it keeps running after
            // clients unbind.
            startService(new Intent(this, LiveService.class));
            startForeground(45312345, new NotificationBuilder(this).buildIdleNotification(this));
            liveEngine.startScreenCapture(liveSettings.getWidth(), liveSettings.getHeight(), code, data);
            // The listener is set before startThread, so callbacks from the new thread already
            // reach this service.
            liveSettings.setListener(this);
            liveSettings.startThread();
            optionsDialog = new StreamOptionsDialog(this);
            optionsDialog.setListener(this);
            floatingOverlay.showAvatar(liveSettings.getThumbnail());
            startTimer();
        }
    }

    public void stopLive() {
        if (liveEngine != null) {
            // Only asks the engine to stop; the actual teardown runs later in onStateChanged for
            // DISCONNECTED, STOPPED or CANCEL.
            liveEngine.stop();
        }
    }

    /**
     * DISCONNECTED, STOPPED and CANCEL all tear down the same way: the encoder thread and the
     * duration timer stop and the overlay is destroyed. With a listener set, it gets
     * onError("CANCEL"). Without one, RecService is told to bring its floating views back instead.
     */
    @Override
    public void onStateChanged(ConnectionState state) {
        switch (state) {
            case CONNECTING:
                if (listener != null) {
                    listener.onConnecting();
                }
                break;
            case CONNECTED:
                if (listener != null) {
                    listener.onConnected();
                }
                break;
            case DISCONNECTED:
            case STOPPED:
            case CANCEL:
                liveSettings.stopThread();
                if (timer != null) {
                    timer.cancel();
                }
                floatingOverlay.destroy();
                // With false, the notification is left in place while the service leaves the
                // foreground and stops itself.
                stopForeground(false);
                stopSelf();
                if (listener != null) {
                    listener.onError("CANCEL");
                } else {
                    RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW_AFTER_LIVE");
                }
                break;
        }
    }

    @Override
    public void onMenuAction(MenuAction action) {
        switch (action) {
            case PAUSE_RESUME_LIVE_ACTION:
                if (liveEngine.isVideoPaused()) {
                    if (pauseTime > 0) {
                        // Example: started at 0 ms, paused at 10000, resumed at 15000; startTime
                        // becomes 5000, so at 20000 the overlay shows 15000 ms.
                        startTime += System.currentTimeMillis() - pauseTime;
                    }
                    liveEngine.setVideoPaused(false);
                    floatingOverlay.setPaused(false);
                } else {
                    pauseTime = System.currentTimeMillis();
                    liveEngine.setVideoPaused(true);
                    floatingOverlay.setPaused(true);
                }
                break;
            case STOP_LIVE_STREAM:
                // The same request as stopLive, but with no null check on the engine.
                liveEngine.stop();
                break;
            case TOOL_LIVE_ACTION:
                // Assumes startLive already ran, since optionsDialog is created there. Show
                // touches counts as on only when the system value is exactly 1.
                optionsDialog.setOptions(floatingOverlay.isLiveInfoShowing(), floatingOverlay.isCameraShowing(),
                        !liveEngine.isMicMuted(), SettingItemFactory.getSystemSettingInt(this, "show_touches", 0) == 1,
                        liveEngine.isOverlayShown());
                floatingOverlay.collapseMenu();
                break;
        }
    }

    @Override
    public void onMenuCollapsed() {

    }

    @Override
    public void onStatusReloaded(Encoder encoder) {
        // Hands the reloaded encoder configuration to the overlay.
        floatingOverlay.applyConfig(encoder);
    }

    @Override
    public void onError(String error, Exception ex) {
        // Only the message reaches the listener; the exception is not passed on.
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public boolean onOptionChanged(StreamOptionsDialog.StreamOption option, boolean status) {
        switch (option) {
            case CAMERA:
                floatingOverlay.setCameraShowing(status);
                break;
            case LIVE_INFO:
                floatingOverlay.setLiveInfoVisible(status);
                break;
            case AUDIO:
                // The switch reports audio as on, so a true status un-mutes the microphone.
                liveEngine.setMicMuted(!status);
                break;
            case SHOW_TOUCH:
                // Only this option returns the result of the system settings write; every other
                // option returns true.
                return SettingItemFactory.putSystemSettingInt(this, "show_touches", status ? 1 : 0);
            case WATERMARK:
                liveEngine.setOverlayShown(status);
                break;
            case SHARE:
                // The options popup is dismissed before the share dialog opens with the stream URL
                // from the settings.
                optionsDialog.dismissPopup();
                ShareDialog2.show(this, ShareDialog2.ShareKind.TEXT, liveSettings.getUrl());
                break;
        }
        return true;
    }

    public class LiveBinder extends Binder {

        public LiveService getService() {
            // Gives the bound client direct access to the outer service instance.
            return LiveService.this;
        }
    }
}

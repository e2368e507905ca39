/*
 * Keeps the floating recorder controls and screen recording alive as a foreground service.
 * onCreate builds the float manager, recorder, screenshot capturer, tools popup and listener list,
 * then shows the idle notification. Commands come in as intents through sendCommand and
 * onStartCommand, from the float menu through onMenuAction and from the tools popup through
 * onCommand. The recorder and capturer report back through callbacks, which update the floating
 * views, the notification, the system show touches setting and every registered
 * RecServiceListener. Flags in SettingsStore record whether the screenshot button, the camera view
 * and show touches are on, and they outlive the views themselves.
 */
package com.dravelor.livestreaming.videoeditor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.DialogRecordResultActivity;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.TwitchLoginActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.YoutubeLoginActivity;
import com.dravelor.livestreaming.videoeditor.ads.AdManager;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.capture.CaptureCallback;
import com.dravelor.livestreaming.videoeditor.capture.ScreenCapturer;
import com.dravelor.livestreaming.videoeditor.encode.ScreenMuxer;
import com.dravelor.livestreaming.videoeditor.platform.StreamPlatform;
import com.dravelor.livestreaming.videoeditor.recording.RecorderListener;
import com.dravelor.livestreaming.videoeditor.recording.ScreenRecorder;
import com.dravelor.livestreaming.videoeditor.overlay.FloatMenuController;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.callback.SessionCallback;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;
import com.dravelor.livestreaming.videoeditor.floating3.FloatMenuView;
import com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.settings.SettingItemFactory;
import com.dravelor.livestreaming.videoeditor.settings.dialog.ToggleListDialog;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.SharePlatformDialog;
import com.dravelor.livestreaming.videoeditor.ui.notification.NotificationBuilder;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.util.ArrayList;

public class RecService extends Service implements SessionCallback,
        ToggleListDialog.CommandListener,
        CaptureCallback, RecorderListener {

    /**
     * Created in onCreate; it owns every floating view and reports removals and menu actions back
     * to this service.
     */
    private FloatMenuController floatManager;

    private ScreenRecorder recorderController;
    private ScreenCapturer screenshotTaker;
    private NotificationBuilder notifier;

    /**
     * Null while the center menu is not attached; onFloatingViewRemoved and the hide-for-live
     * command set it back to null.
     */
    private FloatMenuView centerView;
    private ScreenShotFloatView screenShotView;

    private ToggleListDialog toolsPopup;

    /**
     * Bound clients that receive duration and state events; addServiceListener keeps out
     * duplicates.
     */
    private ArrayList<RecServiceListener> serviceListeners;

    private void showCenterFloat(boolean showOption) {
        // The first call creates the view, and the showOption argument matters only then. If
        // creation throws, centerView stays null.
        if (centerView == null) {
            try {
                centerView = floatManager.addFocusButton(showOption);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!isRecording()) {
            centerView.setVisibility(View.VISIBLE);
            centerView.changeState(4100, false);
        }
    }

    private void addScreenShotFloat(int offsetX, int offsetY) {
        // Only one screenshot button can exist, so a call while it is attached does nothing.
        if (screenShotView == null) {
            try {
                Logger.debug("addScreenShotFloatingView " + offsetX + ", " + offsetY);
                FloatMenuController.ButtonParams params = new FloatMenuController.ButtonParams();
                params.overMargin = getResources().getDimensionPixelOffset(R.dimen.float_screenshot_over_margin);
                params.pressDuration = 50;
                params.pressedMargin = 0;
                params.dimMargin = 0;
                params.dimScale = 1f;
                params.offsetX = offsetX;
                params.offsetY = offsetY;
                screenShotView = floatManager.addIconButton(R.id.screen_shot_float, R.drawable.ic_float_screenshot, params);
                // The flag and the broadcast come after addIconButton, so they are skipped if
                // adding the view throws.
                SettingsStore.INSTANCE.putBoolean("setting_screen_shot_float", true);
                BroadcastSender.sendAction("record.receiver.BROADCAST_SCREENSHOT_FLOAT_ATTACHED");
                // A button added during a recording starts hidden, which matches how
                // showAllFloatViews treats it while recording.
                if (isRecording()) {
                    setScreenShotVisible(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the stored preference into the system show_touches setting. If the system write
     * fails, the stored flag is cleared, and a broadcast announces the change.
     */
    private void applyShowTouches() {
        int value = SettingsStore.INSTANCE.getBoolean("setting_show_touches", false) ? 1 : 0;
        if (!SettingItemFactory.putSystemSettingInt(getBaseContext(), "show_touches", value)) {
            SettingsStore.INSTANCE.putBoolean("setting_show_touches", false);
            BroadcastSender.sendAction("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED");
        }
    }

    private void hideShowTouches() {
        // Acts only when the stored flag is on. It clears that flag, sets the system value to 0
        // and announces the change.
        if (SettingsStore.INSTANCE.getBoolean("setting_show_touches", false)) {
            SettingsStore.INSTANCE.putBoolean("setting_show_touches", false);
            SettingItemFactory.putSystemSettingInt(getBaseContext(), "show_touches", 0);
            BroadcastSender.sendAction("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED");
        }
    }

    private void initFloatManager() {
        floatManager = new FloatMenuController(this, this);
        floatManager.setFixedTrashIcon(R.drawable.ic_trash_fixed);
        floatManager.setActionTrashIcon(R.drawable.ic_trash_action);
    }

    private void removeScreenShotFloat() {
        if (screenShotView != null) {
            // Unlike onFloatingViewRemoved, this path clears the flag but sends no removed
            // broadcast.
            floatManager.removeBubble(screenShotView);
            screenShotView = null;
            SettingsStore.INSTANCE.putBoolean("setting_screen_shot_float", false);
        }
    }

    private void notifyDurationChanged(RecordEvent event, long duration) {
        // Each listener gets the event in the order it was added.
        for (RecServiceListener listener : serviceListeners) {
            listener.onDurationChanged(event, duration);
        }
    }

    private void notifyStateChanged(RecordEvent event) {
        for (RecServiceListener listener : serviceListeners) {
            listener.onServiceStateChanged(event);
        }
    }

    private void setRecordViewState(int state) {
        if (centerView != null) {
            centerView.setViewState(state);
        }
    }

    private void showAllFloatViews() {
        // The same mode value is set after a screenshot capture and when recording stops.
        floatManager.setVisibilityMode(28673);
        if (isRecording()) {
            setScreenShotVisible(false);
            // While recording, the screenshot button stays hidden and the center view hides only
            // if the hide-while-recording setting is on.
            setCenterVisible(!SettingsStore.INSTANCE.getBoolean("setting_hide_float_window_when_record", false));
        } else {
            setScreenShotVisible(true);
            setCenterVisible(true);
        }
    }

    private void setCenterVisible(boolean visible) {
        if (centerView != null) {
            // The visibility is changed only when it differs; hidden means GONE, so the view takes
            // no space.
            if (visible != (centerView.getVisibility() == View.VISIBLE)) {
                centerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setScreenShotVisible(boolean visible) {
        if (screenShotView != null) {
            screenShotView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void sendCommand(Context context, String command) {
        Intent intent = new Intent(context, RecService.class);
        // The command travels as a string extra. startService creates the service if needed and
        // delivers it to onStartCommand, which matches it without regard to case.
        intent.putExtra("RecService.Extra", command);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new RecBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initFloatManager();
        notifier = new NotificationBuilder(this);
        toolsPopup = new ToggleListDialog(this);
        screenshotTaker = new ScreenCapturer(this);
        recorderController = new ScreenRecorder(this);
        serviceListeners = new ArrayList<>();
        // A new service has no camera float yet, so the camera flag starts as false.
        SettingsStore.INSTANCE.putBoolean("setting_camera", false);
        // Every startForeground call in this service uses the same id, so each later call replaces
        // the shown notification.
        startForeground(45312345, notifier.buildIdleNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, runs no command.
        if (intent != null) {
            String extra = intent.getStringExtra("RecService.Extra");
            Logger.debug("onStartCommand " + extra);
            if ("RecService.CMD_ATTACH_FLOAT_CAMERA".equalsIgnoreCase(extra)) {
                floatManager.showCameraView();
            } else if ("RecService.CMD_REMOVE_FLOAT_CAMERA".equalsIgnoreCase(extra)) {
                floatManager.hideCameraView();
            } else if ("RecService.CMD_ATTACH_FLOAT_CENTER".equalsIgnoreCase(extra)) {
                showCenterFloat(true);
            } else if ("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT".equalsIgnoreCase(extra)) {
                addScreenShotFloat(2134406743, 2134406744);
            } else if ("RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT".equalsIgnoreCase(extra)) {
                removeScreenShotFloat();
            } else if ("RecService.CMD_START_RECORD".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.START_RECORDER);
            } else if ("RecService.CMD_STOP_RECORD".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.STOP_RECORDER);
            } else if ("RecService.CMD_PAUSE_RECORD".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.PAUSE_RECORDER);
            } else if ("RecService.CMD_RESUME_RECORD".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.RESUME_RECORDER);
            } else if ("RecService.CMD_OPEN_TOOL".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.SETTINGS);
            } else if ("RecService.CMD_SCREEN_SHOT".equalsIgnoreCase(extra)) {
                screenshotTaker.requestStart();
            } else if ("RecService.CMD_NOTI_GO_HOME".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.GO_HOME);
            } else if ("RecService.CMD_NOTI_LIVE".equalsIgnoreCase(extra)) {
                onMenuAction(MenuAction.LIVE_STREAM);
            } else if ("RecService.CMD_NOTI_EXIT".equalsIgnoreCase(extra)) {
                // When clients are bound they are asked to finish through FINISH_SERVICE; with
                // none bound the service stops itself.
                if (serviceListeners.size() > 0) {
                    notifyStateChanged(RecordEvent.FINISH_SERVICE);
                } else {
                    stopService(new Intent(this, RecService.class));
                }
            } else if ("RecService.CMD_SHOW_TOUCHES_CHANGED".equalsIgnoreCase(extra)) {
                // Outside a recording the new value is only stored, and it is applied to the
                // system at the next STATE_STARTED.
                if (isRecording()) {
                    applyShowTouches();
                }
            } else if ("RecService.CMD_SHOW_ALL_FLOAT_VIEW".equalsIgnoreCase(extra)) {
                showAllFloatViews();
            } else if ("RecService.CMD_HIDE_ALL_FLOAT_VIEW".equalsIgnoreCase(extra)) {
                floatManager.setVisibilityMode(28675);
            } else if ("RecService.CMD_HIDE_ALL_FLOAT_VIEW_FOR_LIVE".equalsIgnoreCase(extra)) {
                // All floats are destroyed and their references dropped, but the stored flags
                // stay, so the after-live command can rebuild them.
                floatManager.destroy();
                centerView = null;
                screenShotView = null;
            } else if ("RecService.CMD_SHOW_ALL_FLOAT_VIEW_AFTER_LIVE".equalsIgnoreCase(extra)) {
                // The center view is rebuilt with false; with the views cleared for live, this
                // call creates it again.
                showCenterFloat(false);
                // The screenshot button comes back only if it was on before. Clearing the view
                // references above does not touch this flag; only removeScreenShotFloat and
                // onFloatingViewRemoved clear it.
                if (SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", false)) {
                    addScreenShotFloat(2134406743, 2134406744);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onMenuAction(MenuAction action) {
        switch (action) {
            case START_RECORDER:
                // A second start is ignored while a capture request is pending or the engine is
                // already running.
                if (!recorderController.isStarting() && !recorderController.isEngineActive()) {
                    recorderController.requestScreenCapture();
                }
                break;
            case STOP_RECORDER:
                recorderController.stop();
                break;
            case PAUSE_RECORDER:
                recorderController.pause();
                break;
            case RESUME_RECORDER:
                recorderController.resume();
                break;
            case SETTINGS:
                toolsPopup.showPopup();
                break;
            case LIVE_STREAM:
                // A new platform dialog is built on every request. YouTube and Twitch open their
                // login activities, and Facebook only shows a toast.
                SharePlatformDialog shareDialog = new SharePlatformDialog(this);
                shareDialog.setListener(new SharePlatformDialog.PlatformListener() {
                    @Override
                    public void onPlatformSelected(StreamPlatform platform) {

                        switch (platform) {
                            case YOUTUBE:
                                YoutubeLoginActivity.start(RecService.this);
                                break;
                            case TWITCH:
                                TwitchLoginActivity.start(RecService.this);
                                break;
                            case FACEBOOK:
                                ToastUtils.showAppToast("In the development progress");
                                break;
                        }
                    }
                });
                shareDialog.showPopup();
                break;
            case GO_HOME:
                MainActivity.startMainFromOther(this);
                break;
            case SCREEN_SHOT:
                screenshotTaker.requestStart();
                break;
        }
    }

    @Override
    public void onFloatingViewRemoved(BaseFloatingView floatView) {
        Logger.debug("onRemoveFloatingView " + floatView.getId());
        switch (floatView.getId()) {
            case R.id.id_menu:
                centerView = null;
                // Dismissing the center menu stops the service unless the keep-open setting is on
                // or a recording is running.
                if (!SettingsStore.INSTANCE.getBoolean("setting_not_close_when_float_window_hide", false) && !isRecording()) {
                    stopSelf();
                }
                break;
            case R.id.screen_shot_float:
                screenShotView = null;
                // The flag is cleared here, so a later after-live command will not bring the
                // button back.
                SettingsStore.INSTANCE.putBoolean("setting_screen_shot_float", false);
                BroadcastSender.sendAction("record.receiver.BROADCAST_SCREENSHOT_FLOAT_REMOVED");
                break;
            case R.id.camera_float_view:
                SettingsStore.INSTANCE.putBoolean("setting_camera", false);
                break;
        }
    }

    @Override
    public void onCaptured(String path) {
        // A null path skips the broadcast, but the floats are still restored by the next line.
        if (path != null) {
            BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_SCREEN_SHOT", path);
        }
        floatManager.setVisibilityMode(28673);
    }

    @Override
    public void onCaptureRequested() {
        // Sets the float mode before a capture; onCaptured sets it back to the usual mode.
        floatManager.setVisibilityMode(28674);
    }

    @Override
    public void onAllFloatingViewsRemoved() {
    }

    @Override
    public void onCommand(String cmd, int offsetX, int offsetY) {
        // Same screenshot-button commands as onStartCommand, but with the offsets supplied by the
        // tools popup.
        if ("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT".equalsIgnoreCase(cmd)) {
            addScreenShotFloat(offsetX, offsetY);
        } else if ("RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT".equalsIgnoreCase(cmd)) {
            removeScreenShotFloat();
        }
    }

    @Override
    public void onDurationChanged(long duration) {
        // Listeners get the duration tagged as a RECORD event, and the center view shows it as
        // time text.
        notifyDurationChanged(RecordEvent.RECORD, duration);
        if (centerView != null) {
            centerView.setTimeText(duration);
        }
    }

    @Override
    public void onRecordingStateChanged(int state) {
        // state codes reported by the recorder
        switch (state) {
            case 24577:
                floatManager.setVisibilityMode(28674);
                break;
            case ScreenMuxer.STATE_STARTED:
                AdManager.getInstance().loadAd(this);
                // Show touches is applied from the stored preference as each recording starts and
                // undone when it ends.
                applyShowTouches();
                setRecordViewState(8195);
                showAllFloatViews();
                startForeground(45312345, notifier.buildRecordingNotification(this));
                floatManager.setMenuState(8194);
                notifyStateChanged(RecordEvent.RECORD_STARTED);
                break;
            case ScreenMuxer.STATE_PAUSED:
                // Pause and resume swap the record view state, the notification and the menu state
                // between the same pair of values.
                setRecordViewState(8194);
                startForeground(45312345, notifier.buildPausedNotification(this));
                floatManager.setMenuState(8195);
                break;
            case ScreenMuxer.STATE_RESUMED:
                setRecordViewState(8195);
                startForeground(45312345, notifier.buildRecordingNotification(this));
                floatManager.setMenuState(8194);
                break;
            case 24582:
                // Uses the same show touches reset, view state and float mode as
                // onRecordingFinished, but it does not change the notification or the menu state.
                hideShowTouches();
                setRecordViewState(8193);
                floatManager.setVisibilityMode(28673);
                break;
        }
    }

    @Override
    public void onRecordingFinished(String filePath) {
        // Restores the idle UI and notification first, then passes the file path and recording
        // duration on, opens the result dialog, broadcasts the new file and notifies listeners.
        hideShowTouches();
        setRecordViewState(8193);
        showAllFloatViews();
        startForeground(45312345, notifier.buildIdleNotification(this));
        floatManager.setMenuState(8193);
        BitmapUtils.insertVideo(this, filePath, recorderController.getRecordingDuration());
        DialogRecordResultActivity.show(this, filePath);
        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_RECORDER", filePath);
        notifyStateChanged(RecordEvent.RECORD_STOPPED);
    }

    public boolean isRecording() {
        // A capture request that is still pending does not count as recording.
        return recorderController.isEngineActive();
    }

    @Override
    public void onDestroy() {
        // A running recording is stopped as the stop command does, so its file is closed, and the
        // system show touches it turned on goes back off at once.
        if (isRecording()) {
            hideShowTouches();
        }
        recorderController.stop();
        // The recorder stop runs even when not recording, then the capturer and all floats are
        // released.
        screenshotTaker.release();
        floatManager.destroy();
        SettingsStore.INSTANCE.putBoolean("setting_camera", false);
        super.onDestroy();
    }

    public void addServiceListener(RecServiceListener l) {
        // Adding the same listener twice has no effect.
        if (!serviceListeners.contains(l)) {
            serviceListeners.add(l);
        }
    }

    public void removeServiceListener(RecServiceListener l) {
        // Removing a listener that is not registered does nothing.
        serviceListeners.remove(l);
    }

    public class RecBinder extends Binder {

        public RecService getService() {
            // Gives the bound client direct access to the outer service instance.
            return RecService.this;
        }
    }
}

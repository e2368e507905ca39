/*
 * Base for live-stream setup screens. On creation it tells RecService to hide its floating views
 * and binds both LiveService and RecService, keeping each binder in a protected field that stays
 * null until its connection arrives. Subclasses start the flow by calling requestPermission, which
 * first makes sure RECORD_AUDIO is granted and then asks the system for screen capture. The
 * capture result returns through onActivityResult and goes to startLive, or to permissionCancel on
 * refusal. The activity registers itself as the LiveService listener so subclasses receive
 * onConnecting, onConnected and onError, and onDestroy undoes the listener and both bindings.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.dravelor.livestreaming.videoeditor.activities.BaseActivity;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.LiveService;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.service.StreamStateListener;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

/**
 * Implement common actions for base create live
 */
public abstract class CreateLiveBaseActivity extends BaseActivity implements StreamStateListener {

    /**
     * Set in onServiceConnected, so it is null before binding completes and after a disconnect;
     * callers must check it.
     */
    protected LiveService mLiveService;
    /**
     * Only read by isRecording, which treats null as not recording.
     */
    protected RecService mRecService;
    /**
     * These request codes tell the screen-capture result and the audio-permission result apart
     * from other requests routed to this activity.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 34644;
    private static final int REQUEST_AUDIO_PERMISSION = 34595;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Floating views stay hidden while this screen is in use; onDestroy sends the matching
        // show command only when no live session is active.
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW_FOR_LIVE");
        // bind LiveService
        // Binding is asynchronous: BIND_AUTO_CREATE creates the service if needed, but
        // mLiveService stays null until onServiceConnected runs.
        bindService(new Intent(this, LiveService.class), mLiveConnection, Context.BIND_AUTO_CREATE);
        // Bound the same way, so mRecService is null until mRecConnection connects, which
        // isRecording tolerates.
        bindService(new Intent(this, RecService.class), mRecConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Overridden with an empty body, so nothing runs when BaseActivity calls it.
     */
    @Override
    protected void applyBarColors() {

    }

    /**
     * Only REQUEST_MEDIA_PROJECTION is handled here, and subclasses that call super first can add
     * their own codes. RESULT_OK passes the capture grant to startLive; any other result, such as
     * the user dismissing the consent screen, calls permissionCancel and shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == Activity.RESULT_OK) {
                startLive(resultCode, data);
            } else {
                permissionCancel();
                ToastUtils.showAppToast("You need permission to Live Stream!!!");
            }
        }
    }

    /**
     * Service connection
     */
    private ServiceConnection mLiveConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects LiveService to return a LiveBinder; registering the listener here
            // is what routes connection callbacks to the subclass.
            mLiveService = ((LiveService.LiveBinder) service).getService();
            if (mLiveService != null) {
                mLiveService.setListener(CreateLiveBaseActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process is lost, not on unbindService.
            mLiveService = null;
        }
    };


    /**
     * Service connection
     */
    private ServiceConnection mRecConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mRecService = ((RecService.RecBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mRecService = null;
        }
    };


    /**
     * The listener is cleared before unbinding so the service stops calling into this activity.
     * Floating views are restored only when no live session started, and if LiveService never
     * connected neither step runs. Both connections are unbound in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLiveService != null) {
            mLiveService.setListener(null);
        }
        if (mLiveService != null && !mLiveService.isLiveActive()) {
            RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW_AFTER_LIVE");
        }
        unbindService(mLiveConnection);
        unbindService(mRecConnection);
    }

    @Override
    public abstract void onConnecting();

    @Override
    public abstract void onConnected();

    @Override
    public abstract void onError(String message);


    /**
     * Only a grant of the first permission under REQUEST_AUDIO_PERMISSION re-enters
     * requestPermission, which then moves on to screen capture. A denial, or an empty result from
     * an interrupted request, calls permissionCancel and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if ((requestCode == REQUEST_AUDIO_PERMISSION) && (permissions.length > 0) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            requestPermission();
        } else {
            permissionCancel();
            ToastUtils.showAppToast("You need permission to stream Audio !!!");
        }
    }

    /**
     * A stored flag tells the first request apart from later ones. On the first request the flag
     * is set and the system dialog is shown directly. Later, if the platform says a rationale
     * should be shown, the permission is requested again. Otherwise the system dialog would no
     * longer appear, so a dialog from DeviceUtils is shown instead.
     */
    private void requestAudioPermission() {
        boolean askedBefore = SettingsStore.INSTANCE.getBoolean("has_permission_audio_dialog", false);
        if (!askedBefore) {
            SettingsStore.INSTANCE.putBoolean("has_permission_audio_dialog", true);
        }
        if (askedBefore) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
            } else {
                DeviceUtils.createPermissionDialog(this, true).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
    }

    protected boolean isRecording() {
        return mRecService != null && mRecService.isRecording();
    }

    /**
     * Entry point for starting a stream. With audio permission it launches the system
     * screen-capture consent screen, whose answer arrives in onActivityResult. Without it, it asks
     * for audio first, and a grant loops back here through onRequestPermissionsResult.
     */
    protected void requestPermission() {
        if (DeviceUtils.hasRecordAudioPermission(this)) {
            try {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            } catch (RuntimeException re) {
                ToastUtils.showAppToast("Sorry!! Your device can't recorder!!");
            }
        } else {
            requestAudioPermission();
        }
    }

    /**
     * Called with RESULT_OK and the capture Intent once the user grants screen capture.
     */
    protected abstract void startLive(int resultCode, Intent data);

    /**
     * Called when screen capture or audio permission is refused.
     */
    protected abstract void permissionCancel();

}

/*
 * Decides where the app goes at launch, then finishes without showing a layout. With both storage
 * and overlay permissions held, it opens the first-time screen on a first launch, or else tells
 * RecService to attach its floating views. Without both permissions, it opens
 * RequestPermissionActivity.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.android.library.fcm.FcmHelper;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class SplashActivity extends BaseActivity {
    private boolean isFirstTimeOpen() {
        // Defaults to true, so a missing key counts as a first launch; nothing in this class
        // writes it.
        return SettingsStore.INSTANCE.getBoolean("first_time_open", true);
    }

    private void startService() {
        RecService.sendCommand(this, "RecService.CMD_ATTACH_FLOAT_CENTER");
        if (SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", false)) {
            RecService.sendCommand(this, "RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT");
        }
    }

    public static void startSplashActivity(Context context) {
        context.startActivity(new Intent(context, SplashActivity.class));
    }

    @Override
    public int getLayout() {
        // Returns 0 as no layout is used; onPreCreateInit always finishes this screen.
        return 0;
    }

    @Override
    public void onCreateInit() {

    }

    @Override
    protected boolean onPreCreateInit() {
        FcmHelper.init(this);

        if (DeviceUtils.hasStoragePermissions(this) && DeviceUtils.hasOverlayPermission(this)) {
            boolean isFirstTime = isFirstTimeOpen();
            if (isFirstTime) {
                MainActivity.startFirstTimeActivity(this);
            } else {
                // Liveness is read before startService sends its commands, so the main screen
                // opens only if the service was already running.
                boolean serviceAlive = DeviceUtils.isServiceRunning(this, RecService.class);
                startService();
                if (serviceAlive) {
                    MainActivity.startMainFromActivity(this);
                }
            }
        } else {
            RequestPermissionActivity.startRequestActivity(this);
        }
        finish();
        return true;
    }

    @Override
    public int getNavigationBarColor() {
        return Color.TRANSPARENT;
    }
}

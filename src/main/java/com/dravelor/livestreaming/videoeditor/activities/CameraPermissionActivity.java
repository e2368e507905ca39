/*
 * Runs the whole request from onPreCreateInit, which returns true, so BaseActivity sets no layout
 * and never calls onCreateInit. The result handler stores the answer, granted or refused, under
 * the camera setting's key. On a grant it also sends RecService the attach command; either way the
 * activity then finishes. start adds FLAG_ACTIVITY_NEW_TASK so it can be called from a
 * non-activity context such as a service.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.settings.SettingItemFactory;

/**
 * Has no layout; it asks for the camera permission on behalf of a service and finishes with the
 * answer. A grant turns the camera setting on and attaches the floating camera.
 */
public class CameraPermissionActivity extends BaseActivity {
    /**
     * Only results carrying this code are handled; any other leaves the activity open.
     */
    private static final int CAMERA_REQUEST_CODE = 1254;

    public static void start(Context context) {
        Intent intent = new Intent(context, CameraPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        // Never used, because onPreCreateInit returns true before setContentView is reached.
        return 0;
    }

    @Override
    public void onCreateInit() {

    }

    @Override
    protected boolean onPreCreateInit() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty grantResults, as for an interrupted request, counts as a refusal and
            // switches the camera setting off.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(R.id.setting_camera), granted);
            if (granted) {
                RecService.sendCommand(this, "RecService.CMD_ATTACH_FLOAT_CAMERA");
            }
            finish();
        }
    }
}

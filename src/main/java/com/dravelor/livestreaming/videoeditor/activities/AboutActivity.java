/*
 * Fills the about_version label with the installed package's version name, formatted through the
 * about_version string; startAboutActivity opens the screen from another activity.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * About screen: the app's name and installed version.
 */
public class AboutActivity extends BaseActivity {

    public static void startAboutActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_about;
    }

    @Override
    public void onCreateInit() {
        // Stays empty when the package lookup fails, so the label is still set, just without a
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}

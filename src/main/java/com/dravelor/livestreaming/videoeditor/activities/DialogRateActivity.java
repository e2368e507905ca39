/*
 * show reads the KEY_RATED flag before starting the screen, so a user who tapped rate never sees
 * it again. Tapping later leaves the flag unset, so the next show opens the dialog again. Both
 * buttons finish the activity.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.util.ShareUtils;

/**
 * A small "rate us" screen: rate opens the store page, later just closes. Once the user has rated,
 * it is not shown again.
 */
public class DialogRateActivity extends BaseActivity implements View.OnClickListener {
    private static final String KEY_RATED = "rate_dialog_rated";

    public static void show(Activity activity) {
        if (SettingsStore.INSTANCE.getBoolean(KEY_RATED, false)) {
            return;
        }
        activity.startActivity(new Intent(activity, DialogRateActivity.class));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_dialog_rate;
    }

    @Override
    public void onCreateInit() {
        findViewById(R.id.rate_button).setOnClickListener(this);
        findViewById(R.id.later_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rate_button) {
            // The flag is stored before the store page is opened.
            SettingsStore.INSTANCE.putBoolean(KEY_RATED, true);
            ShareUtils.rateApp(this);
        }
        finish();
    }
}

package com.dravelor.livestreaming.videoeditor.base;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the life of the FakeActivity it was handed to (FakeActivity.request). Every hook does
 * nothing unless overridden, except onCreate, which runs start(activity).
 */
public class ActivityCallback {

    /** What the callback does with its activity once it exists; by default it closes it. */
    public void start(Activity activity) {
        activity.finish();
    }

    public void onCreate(Activity activity) {
        start(activity);
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}

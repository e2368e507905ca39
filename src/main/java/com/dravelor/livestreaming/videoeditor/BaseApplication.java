package com.dravelor.livestreaming.videoeditor;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier;

/**
 * The application: keeps the application context for the helpers that have none of their own, and
 * tells the overlays of a configuration change (rotation).
 */
public class BaseApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfigChangeNotifier.getInstance().notifyConfigurationChanged(newConfig);
    }
}

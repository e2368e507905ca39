package com.dravelor.livestreaming.videoeditor.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravelor.livestreaming.videoeditor.BaseApplication;

/**
 * The app's one settings store. Values live in the "settings" preferences; the long values of a
 * group (such as "last_time_use" per package) live in a preferences file of the group's name.
 */
public enum SettingsStore {
    INSTANCE;

    private static SharedPreferences prefs(String name) {
        return BaseApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return prefs("settings");
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public long getLong(String group, String key, long def) {
        return prefs(group).getLong(key, def);
    }

    public void putLong(String group, String key, long value) {
        prefs(group).edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}

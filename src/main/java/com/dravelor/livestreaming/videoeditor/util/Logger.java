package com.dravelor.livestreaming.videoeditor.util;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under the tag "TOPRecorder" unless a tag
 * is given. (The list adapters also use an instance of it as their header-row marker.)
 */
public class Logger {
    private static final String TAG = "TOPRecorder";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}

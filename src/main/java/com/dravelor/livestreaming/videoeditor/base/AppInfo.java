package com.dravelor.livestreaming.videoeditor.base;

import android.graphics.drawable.Drawable;

/**
 * An app that takes a share intent. Lists sort the most recently used first (lastUsedTime holds the
 * last share time), then the fixed priorities 1, 2, ... before the apps that have none, then by
 * title.
 */
public class AppInfo implements Comparable<AppInfo> {
    public static final int NO_PRIORITY = Integer.MAX_VALUE;

    public String packageName;
    /** The activity class name of the share target. */
    public String activityName;
    /** The name the user sees. */
    public String title;
    public Drawable icon;
    public long lastUsedTime;
    public int priority = NO_PRIORITY;
    /** Marks the "more" tile. */
    public boolean selected;

    @Override
    public int compareTo(AppInfo other) {
        if (lastUsedTime != other.lastUsedTime) {
            return lastUsedTime > other.lastUsedTime ? -1 : 1;
        }
        if (priority != other.priority) {
            return priority < other.priority ? -1 : 1;
        }
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }
}

package com.dravelor.livestreaming.videoeditor.ui.notification;

import android.os.Bundle;

/**
 * One notification button: its icon, the RecReceiver action it broadcasts and the extras sent
 * with it (stored under the action string).
 */
public class NotificationAction {
    public final int iconRes;
    public final String action;
    public final Bundle extras;

    public NotificationAction(int iconRes, String action, Bundle extras) {
        this.iconRes = iconRes;
        this.action = action;
        this.extras = extras;
    }
}

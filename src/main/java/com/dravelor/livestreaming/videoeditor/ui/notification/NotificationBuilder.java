/*
 * Collects notification settings and buttons, and build turns them into a Notification. Each
 * button becomes an explicit broadcast to RecReceiver whose Bundle extras are stored under a key
 * equal to the action string. Every construction registers the service and screenshot channels.
 * The three service notifications come from buildServiceNotification, which builds an ongoing
 * notification on the service channel through a fresh builder, with labels and icons looked up per
 * action.
 */
package com.dravelor.livestreaming.videoeditor.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.RecReceiver;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.util.ArrayList;

/**
 * Builds the service notifications (idle, recording, paused) and the screenshot notification.
 * Every button is a broadcast to RecReceiver carrying its extras under the action string.
 */
public class NotificationBuilder {

    /**
     * The system keeps the user's settings for a channel under its ID, so changing an ID creates a
     * separate channel.
     */
    public static final String CHANNEL_SERVICE = "recorder_chanel_001";
    public static final String CHANNEL_SCREEN_SHOT = "recorder_chanel_002";

    private final Context context;
    private final ArrayList<NotificationAction> actions = new ArrayList<>();
    private String title;
    private String content;
    /**
     * Used as the big picture's summary when there is a picture, and as the subtext otherwise.
     */
    private String text;
    private boolean autoCancel;
    private boolean headsUp;
    /**
     * Set only by buildServiceNotification. It makes the notification ongoing, hides its time and
     * lowers its priority.
     */
    private boolean ongoing;
    private Bitmap largeIcon;
    private Bitmap bigPicture;
    private PendingIntent contentIntent;

    public NotificationBuilder(Context context) {
        this.context = context;
        createChannels();
    }

    private void createChannels() {
        // NotificationChannel exists only from API 26. Registering an ID again leaves the user's
        // existing settings for it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The service channel stays silent at low importance and shows no badge, while the
            // screenshot channel's high importance allows heads-up display.
            NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE,
                    context.getString(R.string.notification_channel_service),
                    NotificationManager.IMPORTANCE_LOW);
            service.setShowBadge(false);
            manager.createNotificationChannel(service);
            NotificationChannel screenShot = new NotificationChannel(CHANNEL_SCREEN_SHOT,
                    context.getString(R.string.notification_channel_screen_shot),
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(screenShot);
        }
    }

    /**
     * Any action not listed, including null, gets the share label.
     */
    private static int labelOf(String action) {
        if (RecReceiver.ACTION_START_RECORD.equals(action)) {
            return R.string.notification_action_record;
        } else if (RecReceiver.ACTION_PAUSE_RECORD.equals(action)) {
            return R.string.notification_action_pause;
        } else if (RecReceiver.ACTION_RESUME_RECORD.equals(action)) {
            return R.string.notification_action_resume;
        } else if (RecReceiver.ACTION_STOP_RECORD.equals(action)) {
            return R.string.notification_action_stop;
        } else if (RecReceiver.ACTION_OPEN_TOOL.equals(action)) {
            return R.string.notification_action_tools;
        } else if (RecReceiver.ACTION_GO_HOME.equals(action)) {
            return R.string.notification_action_screen_shot;
        } else if (RecReceiver.ACTION_ENTER_HOME.equals(action)) {
            return R.string.notification_action_home;
        } else if (RecReceiver.ACTION_LIVE_STREAM.equals(action)) {
            return R.string.notification_action_live;
        } else if (RecReceiver.ACTION_CLOSE_NOTIFICATION.equals(action)) {
            return R.string.notification_action_exit;
        } else if (RecReceiver.ACTION_EDIT_SCREENSHOT.equals(action)) {
            return R.string.notification_action_edit;
        } else if (RecReceiver.ACTION_DELETE_SCREENSHOT.equals(action)) {
            return R.string.delete;
        }
        return R.string.notification_action_share;
    }

    private PendingIntent createBroadcast(NotificationAction item) {
        Intent intent = new Intent(context, RecReceiver.class);
        intent.setAction(item.action);
        // Extras go under the action itself as the key, and for service buttons they are null.
        intent.putExtra(item.action, item.extras);
        intent.setPackage(context.getPackageName());
        // FLAG_IMMUTABLE exists from API 23, hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code derives from the action, and FLAG_UPDATE_CURRENT makes a later
        // PendingIntent with the same action and request code replace the earlier one's extras.
        return PendingIntent.getBroadcast(context, item.action.hashCode(), intent, flags);
    }

    private static Notification buildServiceNotification(Context ctx, int contentRes, String... buttons) {
        NotificationBuilder builder = new NotificationBuilder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name));
        builder.setContent(ctx.getString(contentRes));
        builder.ongoing = true;
        for (String action : buttons) {
            // Service buttons carry no extras, so the action alone tells RecReceiver what to do.
            builder.addAction(new NotificationAction(iconOf(action), action, null));
        }
        return builder.build(CHANNEL_SERVICE);
    }

    /**
     * ACTION_CLOSE_NOTIFICATION, and any action not listed, falls through to the exit icon.
     */
    private static int iconOf(String action) {
        if (RecReceiver.ACTION_START_RECORD.equals(action)) {
            return R.drawable.ic_menu_record;
        } else if (RecReceiver.ACTION_PAUSE_RECORD.equals(action)) {
            return R.drawable.ic_menu_pause;
        } else if (RecReceiver.ACTION_RESUME_RECORD.equals(action)) {
            return R.drawable.ic_menu_resume;
        } else if (RecReceiver.ACTION_STOP_RECORD.equals(action)) {
            return R.drawable.ic_menu_stop;
        } else if (RecReceiver.ACTION_OPEN_TOOL.equals(action)) {
            return R.drawable.ic_menu_tools;
        } else if (RecReceiver.ACTION_GO_HOME.equals(action)) {
            return R.drawable.ic_float_screenshot;
        } else if (RecReceiver.ACTION_ENTER_HOME.equals(action)) {
            return R.drawable.ic_menu_home_frame1;
        } else if (RecReceiver.ACTION_LIVE_STREAM.equals(action)) {
            return R.drawable.ic_menu_live;
        }
        return R.drawable.ic_noti_exit;
    }

    /**
     * These three methods build through a new builder on ctx and ignore this builder's own
     * settings.
     */
    public Notification buildIdleNotification(Context ctx) {
        return buildServiceNotification(ctx, R.string.notification_idle,
                RecReceiver.ACTION_START_RECORD, RecReceiver.ACTION_GO_HOME,
                RecReceiver.ACTION_OPEN_TOOL, RecReceiver.ACTION_LIVE_STREAM,
                RecReceiver.ACTION_ENTER_HOME, RecReceiver.ACTION_CLOSE_NOTIFICATION);
    }

    public Notification buildRecordingNotification(Context ctx) {
        return buildServiceNotification(ctx, R.string.notification_recording,
                RecReceiver.ACTION_PAUSE_RECORD, RecReceiver.ACTION_STOP_RECORD,
                RecReceiver.ACTION_OPEN_TOOL);
    }

    public Notification buildPausedNotification(Context ctx) {
        return buildServiceNotification(ctx, R.string.notification_paused,
                RecReceiver.ACTION_RESUME_RECORD, RecReceiver.ACTION_STOP_RECORD,
                RecReceiver.ACTION_OPEN_TOOL);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public void setBigPicture(Bitmap bigPicture) {
        this.bigPicture = bigPicture;
    }

    public void addAction(NotificationAction action) {
        actions.add(action);
    }

    public void setHeadsUp(boolean headsUp) {
        this.headsUp = headsUp;
    }

    public Notification build(String channelId) {
        Notification.Builder builder = DeviceUtils.createNotificationBuilder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setShowWhen(!ongoing);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        // A big picture takes precedence, and text then becomes its summary instead of the
        // subtext.
        if (bigPicture != null) {
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setSummaryText(text));
        } else if (text != null) {
            builder.setSubText(text);
        }
        if (headsUp) {
            // Priority and defaults only take effect before Android 8, where headsUp pairs high
            // priority with vibration. From Android 8 on, the channel's importance decides.
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            builder.setPriority(ongoing ? Notification.PRIORITY_LOW : Notification.PRIORITY_DEFAULT);
        }
        for (NotificationAction item : actions) {
            // Buttons appear in the order they were added, each labelled by labelOf and firing its
            // own broadcast.
            builder.addAction(item.iconRes, context.getString(labelOf(item.action)),
                    createBroadcast(item));
        }
        return builder.build();
    }
}

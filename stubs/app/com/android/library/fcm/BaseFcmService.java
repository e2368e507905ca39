// Stand-in for the FCM client library (firebase-messaging is not served). Push messages and new
// tokens reach the service as intents, as they do from Firebase: MESSAGING_EVENT carries the
// message's data in its extras, NEW_TOKEN the token under "token". A message with a "title" and a
// "body" is shown as a notification that opens the app's launcher activity when tapped.
package com.android.library.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BaseFcmService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String TAG = "FcmService";
    private static final String CHANNEL = "push_messages";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A push message arrived: one with a title and a body is shown as a notification. */
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "message on " + getTopic() + ": " + message.getData());
        Map<String, String> data = message.getData();
        if (data.get("title") == null || data.get("body") == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        manager.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /** The device got a new token: it subscribes to the topic again. */
    public void onNewToken(String token) {
        Log.i(TAG, "new token " + token + ", subscribed to " + getTopic());
    }

    public String getTopic() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

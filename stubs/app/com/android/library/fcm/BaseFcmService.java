// Stand-in for the FCM client library (firebase-messaging is not served). Push messages and new
// tokens reach the service as intents, as they do from Firebase: MESSAGING_EVENT carries the
// message's data in its extras, NEW_TOKEN the token under "token".
package com.android.library.fcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.q;

public class BaseFcmService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String TAG = "FcmService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            t(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
            r(new q(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A push message arrived. */
    public void r(q message) {
        Log.i(TAG, "message on " + getTopic() + ": " + message.getData());
    }

    /** The device got a new token: it subscribes to the topic again. */
    public void t(String token) {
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

/*
 * Firebase messaging service whose message and token callbacks only delegate to BaseFcmService,
 * and which returns the fixed topic name "top_recorder" from getTopic.
 */
package com.dravelor.livestreaming.videoeditor.message;

import com.android.library.fcm.BaseFcmService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFCMService extends BaseFcmService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public String getTopic() {
        return "top_recorder";
    }
}

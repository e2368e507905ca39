package com.dravelor.livestreaming.videoeditor.message;

import com.android.library.fcm.BaseFcmService;
import com.google.firebase.messaging.q;

/**
 * Both overrides only call through to BaseFcmService, so all behaviour comes from the base class.
 */
public class MyFCMService extends BaseFcmService {

    @Override
    public void r(q remoteMessage) {
        super.r(remoteMessage);
    }

    @Override
    public void t(String s) {
        super.t(s);
    }

    @Override
    public String getTopic() {
        return "top_recorder";
    }
}

// Stand-in for Firebase's RemoteMessage (firebase-messaging is not served): a push message's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            data.put(key, String.valueOf(extras.get(key)));
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}

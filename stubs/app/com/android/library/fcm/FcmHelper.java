// Stand-in for the FCM client library: no messaging server is reached at start.
package com.android.library.fcm;

import android.content.Context;
import android.util.Log;

public class FcmHelper {
    public static void init(Context context) {
        Log.i("FcmHelper", "push messages for " + context.getPackageName());
    }
}

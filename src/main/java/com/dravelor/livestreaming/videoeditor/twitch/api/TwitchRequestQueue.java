/*
 * Holds one process-wide Volley queue, created lazily from the application context, through which
 * the Twitch requests go. Requests are tagged when added so they can later be cancelled by tag. An
 * empty or null tag falls back to the same default tag both when adding and when cancelling.
 */
package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.dravelor.livestreaming.videoeditor.BaseApplication;

public class TwitchRequestQueue {
    /**
     * volatile so the double-checked creation in getQueue hands other threads a fully built queue.
     */
    private static volatile RequestQueue queue;

    public static void addRequest(Request request, String tag) {
        // A null request is ignored.
        if (request != null) {
            if (TextUtils.isEmpty(tag)) {
                tag = "twirequmanager";
            }
            request.setTag(tag);
            getQueue().add(request);
        }
    }

    public static void cancelRequests(String tag) {
        if (TextUtils.isEmpty(tag)) {
            // So cancelling with an empty tag drops every request that was added without one.
            tag = "twirequmanager";
        }
        getQueue().cancelAll(tag);
    }

    private static RequestQueue getQueue() {
        if (queue == null) {
            synchronized (TwitchRequestQueue.class) {
                if (queue == null) {
                    queue = Volley.newRequestQueue(BaseApplication.getContext());
                }
            }
        }
        return queue;
    }

    /**
     * Static use only; no instances.
     */
    private TwitchRequestQueue() {
    }
}

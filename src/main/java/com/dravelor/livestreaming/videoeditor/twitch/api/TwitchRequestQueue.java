package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.text.TextUtils;

import b.a.a.n;
import b.a.a.o;

import com.dravelor.livestreaming.videoeditor.BaseApplication;

public class TwitchRequestQueue {
    /**
     * volatile so a thread that skips the lock sees a fully built queue.
     */
    private static volatile o queue;

    public static void addRequest(n request, String tag) {
        // A null request is ignored.
        if (request != null) {
            // An empty or null tag falls back to the same default that cancelRequests uses, so
            // untagged requests can be cancelled together.
            if (TextUtils.isEmpty(tag)) {
                tag = "twirequmanager";
            }
            request.m0(tag);
            getQueue().a(request);
        }
    }

    public static void cancelRequests(String tag) {
        if (TextUtils.isEmpty(tag)) {
            tag = "twirequmanager";
        }
        getQueue().c(tag);
    }

    private static o getQueue() {
        if (queue == null) {
            // Checked again under the lock so two threads cannot each create a queue.
            synchronized (TwitchRequestQueue.class) {
                if (queue == null) {
                    queue = b.a.a.w.o.a(BaseApplication.getContext());
                }
            }
        }
        return queue;
    }

    private TwitchRequestQueue() {
    }
}

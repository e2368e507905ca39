/*
 * Holds the Twitch streaming state as an Encoder subclass: access token, channel info, ingest URL
 * and start time. setChannelInfo must run before setIngestUrl, getUrl and reloadStatus, since each
 * of them reads channelInfo. reloadStatus fetches the viewer count and recent chat in parallel,
 * keeps chat sent since startThread, and blocks until both requests finish. stopThread cancels
 * those requests by their shared tag.
 */
package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.webkit.CookieManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dravelor.livestreaming.videoeditor.encoder.Encoder;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class TwitchSession extends Encoder {
    /**
     * createInstance replaces this outright, dropping any token and channel info the old instance
     * held.
     */
    private static TwitchSession instance;
    private String accessToken;
    private ChannelInfo channelInfo;
    private String ingestUrl;
    private long startTime;

    /**
     * Returns the position of the stored resolution (default 720), or resolutions.size() when it
     * is absent. For [720,480,360,240], a stored 480 gives 1 and a stored 1080 gives 4, one past
     * the end.
     */
    public static int indexOfResolution(ArrayList<Integer> resolutions) {
        int resolution = SettingsStore.INSTANCE.getInt("twitch_resolution", 720);
        for (int i = 0; i < resolutions.size(); i++) {
            if (resolutions.get(i) == resolution) {
                return i;
            }
        }
        return resolutions.size();
    }

    public static ArrayList<Integer> getResolutionOptions() {
        ArrayList<Integer> options = new ArrayList();
        options.add(Integer.valueOf(720));
        options.add(Integer.valueOf(480));
        options.add(Integer.valueOf(360));
        options.add(Integer.valueOf(240));
        return options;
    }

    /**
     * For example, a stored 480 gives "480p".
     */
    public static String getResolutionLabel() {
        return SettingsStore.INSTANCE.getInt("twitch_resolution", 720) + "p";
    }

    /**
     * Removes web cookies and the stored resolution and token. The live instance's accessToken and
     * channelInfo stay as they are.
     */
    public static void clearSession() {
        CookieManager.getInstance().removeAllCookies(null);
        SettingsStore.INSTANCE.remove("twitch_resolution");
        SettingsStore.INSTANCE.remove("twitch_access_token");
    }

    public static TwitchSession getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public static void createInstance() {
        instance = new TwitchSession();
    }

    public ChannelInfo getChannelInfo() {
        return this.channelInfo;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setIngestUrl(String url) {
        this.ingestUrl = url;
        if (url.contains("{stream_key}")) {
            this.streamName = this.ingestUrl.replace("{stream_key}", this.channelInfo.streamKey);
        }
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    @Override
    public String getUrl() {
        return this.channelInfo.url;
    }

    @Override
    protected void reloadStatus() {
        // Waits until both the stream info and the chat requests have finished.
        final CountDownLatch latch = new CountDownLatch(2);
        // Both requests use the tag that stopThread cancels, and they run in parallel.
        TwitchApi.fetchStreamInfo(this.channelInfo.id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a successful response updates viewerCount; an error
                // leaves the old value.
                TwitchSession.this.viewerCount = TwitchJsonParser.parseViewerCount(response);
                synchronized (latch) {
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (latch) {
                    latch.countDown();
                }
            }
        }, "twitch_reload_tag");
        TwitchApi.fetchRecentChat(this.channelInfo.id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only chat lines sent at or after startTime are kept, and chatMessageCount takes their
                // count.
                TwitchSession.this.chatMessages = TwitchJsonParser.parseChatMessages(response, TwitchSession.this.startTime);
                TwitchSession.this.chatMessageCount = TwitchSession.this.chatMessages.size();
                synchronized (latch) {
                    latch.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (latch) {
                    latch.countDown();
                }
            }
        }, "twitch_reload_tag");
        try {
            // Blocks this reload until both callbacks have run. An interrupt returns early,
            // possibly before either field is updated.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startThread() {
        // Set before the thread starts, so chat sent before streaming began is filtered out by
        // reloadStatus.
        this.startTime = System.currentTimeMillis();
        // The base thread starts only after startTime is set.
        super.startThread();
    }

    @Override
    public void stopThread() {
        // Pending reload requests are cancelled before the base thread stops.
        TwitchRequestQueue.cancelRequests("twitch_reload_tag");
        super.stopThread();
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    private TwitchSession() {
    }
}

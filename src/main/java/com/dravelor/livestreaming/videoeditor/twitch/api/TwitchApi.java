package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.text.TextUtils;

import b.a.a.n;
import b.a.a.p;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchApi {

    /**
     * Shares the "update" tag with updateChannel, so cancelling that tag drops both.
     */
    public static void fetchIngestServers(String token, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        TwitchRequest request = new TwitchRequest(0, "https://api.twitch.tv/kraken/ingests", null, listener, errorListener);
        request.setClientId("YOUR_TWITCH_CLIENT_ID");
        request.setAuthorization(token);
        TwitchRequestQueue.addRequest(request, "update");
    }

    public static void fetchRecentChat(String channnel_id, p.b_2<JSONObject> listener, p.a_2 errorListener, String tag) {
        // Sends no Client-ID or Authorization header, only the Accept header every TwitchRequest
        // adds.
        n<JSONObject> request = new TwitchRequest(0, "https://tmi.twitch.tv/api/rooms/" + channnel_id + "/recent_messages?count=50", null, listener, errorListener);
        request.l0(false);
        TwitchRequestQueue.addRequest(request, tag);
    }

    public static void fetchStreamInfo(String channnel_id, p.b_2<JSONObject> listener, p.a_2 errorListener, String tag) {
        TwitchRequest request = new TwitchRequest(0, "https://api.twitch.tv/kraken/streams/" + channnel_id, null, listener, errorListener);
        request.setClientId("YOUR_TWITCH_CLIENT_ID");
        request.l0(false);
        TwitchRequestQueue.addRequest(request, tag);
    }

    public static void updateChannel(String token, String channnel_id, String title, String game, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        TwitchRequest request = new TwitchRequest(2, "https://api.twitch.tv/kraken/channels/" + channnel_id, buildChannelJson(title, game), listener, errorListener);
        request.setClientId("YOUR_TWITCH_CLIENT_ID");
        request.setAuthorization(token);
        request.setJsonContentType();
        TwitchRequestQueue.addRequest(request, "update");
    }

    /**
     * Builds {"channel":{"status":title,"game":game}}. An empty title is replaced by a string
     * resource formatted with the app name, and a null or empty game becomes "". On a
     * JSONException the partly built object is still returned.
     */
    private static JSONObject buildChannelJson(String title, String game) {
        JSONObject postObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(title)) {
            title = BaseApplication.getContext().getString(2131689684, BaseApplication.getContext().getText(R.string.app_name));
        }
        if (TextUtils.isEmpty(game)) {
            game = "";
        }
        try {
            jsonObject.put("status", title);
            jsonObject.put("game", game);
            postObject.put("channel", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("twiapi", "gene Post Json obj = " + postObject.toString());
        return postObject;
    }
}

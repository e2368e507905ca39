/*
 * Builds Twitch HTTP requests and hands them to the shared Volley queue in TwitchRequestQueue,
 * which delivers each reply to the caller's listeners. TwitchJsonParser then turns those replies
 * into app values. Hosts and the client ID are read from SettingsStore on every call, with
 * built-in defaults, so a changed setting applies to the next request. Authorised calls add the
 * OAuth header through TwitchRequest. Ingest and channel-update requests share the "update" tag,
 * so cancelling that tag drops both.
 */
package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchApi {

    /**
     * Read on every request rather than cached, so a stored host override takes effect at once.
     */
    public static String apiHost() {
        return SettingsStore.INSTANCE.getString("twitch_api_host", "https://api.twitch.tv");
    }

    public static String chatHost() {
        return SettingsStore.INSTANCE.getString("twitch_chat_host", "https://tmi.twitch.tv");
    }

    public static String clientId() {
        return SettingsStore.INSTANCE.getString("twitch_client_id", "YOUR_TWITCH_CLIENT_ID");
    }

    /**
     * The listener gets the raw ingest list, which parseIngestUrl reduces to one URL template.
     */
    public static void fetchIngestServers(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        TwitchRequest request = new TwitchRequest(Request.Method.GET, apiHost() + "/kraken/ingests", null, listener, errorListener);
        request.setClientId(clientId());
        request.setAuthorization(token);
        TwitchRequestQueue.addRequest(request, "update");
    }

    /**
     * Goes to the chat host, not the API host, and sends no Client-ID or Authorization header. The
     * count=50 query caps how many recent lines come back, and channelId is appended as given.
     */
    public static void fetchRecentChat(String channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String tag) {
        Request<JSONObject> request = new TwitchRequest(Request.Method.GET, chatHost() + "/api/rooms/" + channelId + "/recent_messages?count=50", null, listener, errorListener);
        // Caching is off so each status reload sees fresh chat rather than an earlier stored
        // reply.
        request.setShouldCache(false);
        TwitchRequestQueue.addRequest(request, tag);
    }

    /**
     * Only Client-ID is sent, with no token. The caller's tag lets a running reload be cancelled
     * as a group.
     */
    public static void fetchStreamInfo(String channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String tag) {
        TwitchRequest request = new TwitchRequest(Request.Method.GET, apiHost() + "/kraken/streams/" + channelId, null, listener, errorListener);
        request.setClientId(clientId());
        request.setShouldCache(false);
        TwitchRequestQueue.addRequest(request, tag);
    }

    /**
     * Authorised PUT whose body comes from buildChannelJson and is sent with a JSON Content-Type
     * header.
     */
    public static void updateChannel(String token, String channelId, String title, String game, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        TwitchRequest request = new TwitchRequest(Request.Method.PUT, apiHost() + "/kraken/channels/" + channelId, buildChannelJson(title, game), listener, errorListener);
        request.setClientId(clientId());
        request.setAuthorization(token);
        request.setJsonContentType();
        TwitchRequestQueue.addRequest(request, "update");
    }

    /**
     * Produces {"channel":{"status":title,"game":game}}. A null or empty title becomes the
     * localised default title formatted with the app name. A null game becomes "", so the "game"
     * key is always present.
     */
    private static JSONObject buildChannelJson(String title, String game) {
        JSONObject postObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(title)) {
            title = BaseApplication.getContext().getString(R.string.twitch_default_title, BaseApplication.getContext().getText(R.string.app_name));
        }
        if (TextUtils.isEmpty(game)) {
            game = "";
        }
        try {
            jsonObject.put("status", title);
            jsonObject.put("game", game);
            postObject.put("channel", jsonObject);
        } catch (JSONException e) {
            // On failure, the partly filled object is still logged and returned.
            e.printStackTrace();
        }
        Logger.log("twiapi", "gene Post Json obj = " + postObject.toString());
        return postObject;
    }
}

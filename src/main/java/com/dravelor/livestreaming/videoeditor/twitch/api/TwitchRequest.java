/*
 * Volley JSON request that carries Twitch headers. Callers add Client-ID, OAuth authorization and
 * Content-Type through the setters before queueing, and every request gets the versioned Accept
 * header when Volley reads the headers.
 */
package com.dravelor.livestreaming.videoeditor.twitch.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitchRequest extends JsonObjectRequest {
    /**
     * One map per request; setters must run before the request is sent, because Volley reads
     * getHeaders then.
     */
    private Map<String, String> headers = new HashMap();

    public TwitchRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Added each time the headers are read, so it is present even when no setter ran.
        this.headers.put("Accept", "application/vnd.twitchtv.v5+json");
        return this.headers;
    }

    public void setClientId(String clientId) {
        this.headers.put("Client-ID", clientId);
    }

    public void setAuthorization(String authorization) {
        // The token is sent after an "OAuth " prefix.
        this.headers.put("Authorization", "OAuth " + authorization);
    }

    public void setJsonContentType() {
        this.headers.put("Content-Type", "application/json");
    }
}

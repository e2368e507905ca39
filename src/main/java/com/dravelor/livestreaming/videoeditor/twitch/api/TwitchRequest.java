package com.dravelor.livestreaming.videoeditor.twitch.api;

import b.a.a.p;
import b.a.a.w.k;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitchRequest extends k {
    /**
     * Headers set through the setters below are only sent if set before the request is dispatched.
     */
    private Map<String, String> headers = new HashMap();

    public TwitchRequest(int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> A() {
        // Accept is put again on every call, so it is always present and overrides any earlier
        // value.
        this.headers.put("Accept", "application/vnd.twitchtv.v5+json");
        return this.headers;
    }

    public void setClientId(String clientId) {
        this.headers.put("Client-ID", clientId);
    }

    public void setAuthorization(String authorization) {
        // The token is sent with the "OAuth " prefix, e.g. "OAuth abc".
        this.headers.put("Authorization", "OAuth " + authorization);
    }

    public void setJsonContentType() {
        this.headers.put("Content-Type", "application/json");
    }
}

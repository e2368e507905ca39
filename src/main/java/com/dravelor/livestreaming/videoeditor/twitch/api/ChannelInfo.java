package com.dravelor.livestreaming.videoeditor.twitch.api;

public class ChannelInfo {
    public final String id;
    public final String displayName;
    public final String name;
    public final String game;
    public final String email;
    public final String logoUrl;
    public final String url;
    public final String streamKey;

    public ChannelInfo(String id, String displayName, String name, String game, String email, String logoUrl, String url, String streamKey) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
        this.game = game;
        this.email = email;
        this.logoUrl = logoUrl;
        this.url = url;
        this.streamKey = streamKey;
    }
}

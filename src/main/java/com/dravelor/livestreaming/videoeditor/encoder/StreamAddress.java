package com.dravelor.livestreaming.videoeditor.encoder;

/**
 * A pair of a name and a url; both fields are public and mutable.
 */
public class StreamAddress {
    public String name;
    public String url;

    public StreamAddress(String name, String url) {
        this.name = name;
        this.url = url;
    }
}

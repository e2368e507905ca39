package com.dravelor.livestreaming.videoeditor.encoder;

/**
 * A chat message: its sender's name and its text; both fields are public and mutable.
 */
public class StreamAddress {
    public String name;
    public String text;

    public StreamAddress(String name, String text) {
        this.name = name;
        this.text = text;
    }
}

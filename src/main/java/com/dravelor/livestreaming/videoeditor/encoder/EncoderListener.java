package com.dravelor.livestreaming.videoeditor.encoder;

/**
 * Receives the session after each status reload, delivered through runOnMainThread.
 */
public interface EncoderListener {

    void onStatusReloaded(Encoder encoder);
}

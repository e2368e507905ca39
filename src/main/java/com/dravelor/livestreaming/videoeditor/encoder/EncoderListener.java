package com.dravelor.livestreaming.videoeditor.encoder;

/**
 * Receives the encoder after each encode pass, delivered through runOnMainThread.
 */
public interface EncoderListener {

    void onFinished(Encoder encoder);
}

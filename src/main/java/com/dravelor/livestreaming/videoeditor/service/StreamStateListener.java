/*
 * Callbacks through which LiveService reports connection progress and errors to a client.
 */
package com.dravelor.livestreaming.videoeditor.service;

public interface StreamStateListener {

    void onConnected();

    void onConnecting();

    void onError(String error);
}

/*
 * Receives connection state changes, and errors together with their message and exception.
 */
package com.dravelor.livestreaming.videoeditor.connection;

public interface ConnectionListener {
    void onStateChanged(ConnectionState state);

    void onError(String message, Exception e);

}

/*
 * States passed to ConnectionListener.onStateChanged as a connection changes.
 */
package com.dravelor.livestreaming.videoeditor.connection;

public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED, STOPPED, CANCEL
}

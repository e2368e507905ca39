package com.dravelor.livestreaming.videoeditor.service;

/**
 * Bound clients of RecService hear about state changes and the running duration through this.
 */
public interface RecServiceListener {
    void onServiceStateChanged(RecordEvent event);

    void onDurationChanged(RecordEvent event, long duration);
}

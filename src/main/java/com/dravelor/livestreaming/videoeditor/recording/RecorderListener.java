package com.dravelor.livestreaming.videoeditor.recording;

/**
 * Receives recording state codes, elapsed duration and error messages.
 */
public interface RecorderListener {
    void onRecordingStateChanged(int state);

    void onDurationChanged(long duration);

    void onRecordingError(String error);
}

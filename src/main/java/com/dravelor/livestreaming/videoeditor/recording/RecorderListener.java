package com.dravelor.livestreaming.videoeditor.recording;

/**
 * Receives recording state codes, elapsed duration and the path of the finished recording.
 */
public interface RecorderListener {
    void onRecordingStateChanged(int state);

    void onDurationChanged(long duration);

    void onRecordingFinished(String filePath);
}

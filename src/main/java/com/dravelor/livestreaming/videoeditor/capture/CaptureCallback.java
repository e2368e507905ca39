/*
 * Lets a caller hear when a screenshot starts and receive its saved path, or null when none was
 * saved.
 */
package com.dravelor.livestreaming.videoeditor.capture;

public interface CaptureCallback {
    void onCaptureRequested();
    void onCaptured(String path);
}

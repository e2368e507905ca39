/*
 * Implemented by a host context to learn that an image page was tapped.
 */
package com.dravelor.livestreaming.videoeditor.preview;

public interface TapCallback {
    void onTap();
}

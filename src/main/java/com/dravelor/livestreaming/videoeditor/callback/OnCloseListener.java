/*
 * Callback with one no-argument method, fired to report a close.
 */
package com.dravelor.livestreaming.videoeditor.callback;

public interface OnCloseListener {
    void onClose();
}

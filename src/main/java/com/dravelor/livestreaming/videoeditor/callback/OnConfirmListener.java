/*
 * No-argument callback that the floating camera fires on a confirm tap or a failed camera start.
 */
package com.dravelor.livestreaming.videoeditor.callback;

public interface OnConfirmListener {
    void onConfirm();
}

package com.dravelor.livestreaming.videoeditor.callback;

/**
 * Width and height updates arrive separately, followed by onComplete.
 */
public interface OnProgressListener {
    void onHeightChanged(int i);

    void onWidthChanged(int i);

    void onComplete();
}

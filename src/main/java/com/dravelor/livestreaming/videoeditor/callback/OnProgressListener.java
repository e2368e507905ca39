package com.dravelor.livestreaming.videoeditor.callback;

/**
 * Hears the trash open or close animation start and end, each with its code, and the moment the
 * action icon should take the dragged bubble's size.
 */
public interface OnProgressListener {
    void onTrashAnimationEnded(int animationCode);

    void onTrashAnimationStarted(int animationCode);

    void onUpdateActionTrashIcon();
}

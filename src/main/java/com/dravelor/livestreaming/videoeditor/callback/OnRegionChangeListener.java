package com.dravelor.livestreaming.videoeditor.callback;

import android.graphics.Rect;

/**
 * Each change delivers the visible display frame and the last system UI flags (-1 when none).
 */
public interface OnRegionChangeListener {
    void onRegionChanged(Rect rect, int uiFlags);
}

package com.dravelor.livestreaming.videoeditor.callback;

import android.graphics.Rect;

/**
 * Each change delivers a Rect together with an int value.
 */
public interface OnRegionChangeListener {
    void onRegionChanged(Rect rect, int i);
}

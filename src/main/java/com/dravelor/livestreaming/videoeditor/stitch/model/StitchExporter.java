package com.dravelor.livestreaming.videoeditor.stitch.model;

import android.graphics.Bitmap;

/**
 * One source image of a stitch. Bands are in thumbnail-view pixels: top..bottom is the applied
 * band, editTop..editBottom the band of the open cut, start..end the trim sliders, and
 * startY..endY of originalHeight the band handed to the export.
 */
public class StitchExporter {
    public Bitmap bitmap;
    public int top;
    public int bottom;
    public int editTop;
    public int editBottom;
    public int height;
    public int start;
    public int end;
    public int viewWidth;
    public int viewHeight;
    public float scale;
    public int startY;
    public int endY;
    public int originalHeight;
    public boolean cutting;
    public boolean changed;
    public boolean firstCut = true;
    public boolean showOverlay;

    public StitchExporter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The upper item of the open cut.
     */
    public boolean isSelected() {
        return cutting;
    }

    /**
     * True when the applied band is not the full height.
     */
    public boolean hasChanges() {
        return top != 0 || bottom != height;
    }
}

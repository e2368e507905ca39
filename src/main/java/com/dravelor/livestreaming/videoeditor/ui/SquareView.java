/*
 * Lays out a FrameLayout with its width measure spec in place of the height spec. Under an exact
 * width this makes it square.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareView extends FrameLayout {
    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height gets the same size and mode as the width, so any height constraint from the
        // parent is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * A vertical range selector drawn over other content: it shades above start and below end, and
 * draws a 4 dp bar for each slider, coloured when enabled and translucent white when not. A
 * touch-down grabs the nearest enabled slider within 24 dp. Moves set that slider, clamped to
 * 0..scopeHeight and never past the other slider. Up or cancel ends the drag. The listener hears
 * each new position and the grab and release of a slider. Call setScopeHeight before setRange,
 * because clamping uses the current scope height.
 */
package com.dravelor.livestreaming.videoeditor.ui.stitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

/**
 * Vertical range bar with a top and a bottom slider. Positions are pixels from the top of the
 * view, between 0 and the scope height; the band outside start..end is shaded.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onStartChanged(RangeSeekBar seekBar, int progress);

        void onEndChanged(RangeSeekBar seekBar, int progress);

        void onSliderStateChanged(boolean isLeftSlider, boolean isSliding);
    }

    private final Paint shadePaint = new Paint();
    private final Paint sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sliderSize = dpToPx(4);
    /**
     * Greatest distance in pixels between a touch-down and a slider for that slider to be grabbed.
     */
    private final int touchSize = dpToPx(24);
    private OnRangeChangeListener listener;
    /**
     * Upper bound for both positions; while it is 0, clamp maps every value to 0.
     */
    private int scopeHeight;
    private int start;
    private int end;
    private boolean topEnabled;
    private boolean bottomEnabled;
    // 0 none, 1 top slider, 2 bottom slider
    private int draggedSlider;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
    }

    public static int dpToPx(int dp) {
        return DeviceUtils.dpToPx(dp);
    }

    public void setOnSeekBarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    public void setScopeHeight(int scopeHeight) {
        this.scopeHeight = Math.max(0, scopeHeight);
        invalidate();
    }

    public void setRange(int start, int end) {
        this.start = clamp(start);
        // end never falls below start; with scope 1000, setRange(700, 300) gives start 700 and end
        // 700.
        this.end = Math.max(this.start, clamp(end));
        invalidate();
    }

    public void setTopSliderEnable(boolean enable) {
        topEnabled = enable;
        invalidate();
    }

    public void setBottomSliderEnable(boolean enable) {
        bottomEnabled = enable;
        invalidate();
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(value, scopeHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        canvas.drawRect(0, 0, width, start, shadePaint);
        // When end lies at or beyond the view height, this rect has zero height instead of a
        // negative one.
        canvas.drawRect(0, end, width, Math.max(end, getHeight()), shadePaint);
        sliderPaint.setColor(topEnabled ? 0xFF2196F3 : 0x66FFFFFF);
        // The top slider is drawn downward from start and the bottom one upward from end, so both
        // sit inside the range.
        canvas.drawRect(0, start, width, start + sliderSize, sliderPaint);
        sliderPaint.setColor(bottomEnabled ? 0xFFFF9800 : 0x66FFFFFF);
        canvas.drawRect(0, end - sliderSize, width, end, sliderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves use this clamped y; the grab distances below use the raw y.
        int y = clamp((int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int toTop = Math.abs((int) event.getY() - start);
                int toBottom = Math.abs((int) event.getY() - end);
                // The top slider wins when it is at least as close. With start 100, end 120 and a
                // touch at 112, toTop is 12 and toBottom is 8, so the bottom slider is grabbed if
                // it is enabled. If it is disabled, the top slider is grabbed when within
                // touchSize.
                if (topEnabled && toTop <= touchSize && (!bottomEnabled || toTop <= toBottom)) {
                    draggedSlider = 1;
                } else if (bottomEnabled && toBottom <= touchSize) {
                    draggedSlider = 2;
                } else {
                    // Refusing the down means the rest of this gesture is not delivered here, so
                    // the parent can handle it.
                    return false;
                }
                // Stops a scrolling parent from taking the drag away mid-gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onSliderStateChanged(draggedSlider == 1, true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedSlider == 1) {
                    // Capped at end, so the top slider stops where the bottom one is.
                    start = Math.min(y, end);
                    if (listener != null) {
                        listener.onStartChanged(this, start);
                    }
                } else if (draggedSlider == 2) {
                    end = Math.max(y, start);
                    if (listener != null) {
                        listener.onEndChanged(this, end);
                    }
                }
                invalidate();
                // A move with no slider held is not consumed.
                return draggedSlider != 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedSlider != 0 && listener != null) {
                    listener.onSliderStateChanged(draggedSlider == 1, false);
                }
                draggedSlider = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }
}

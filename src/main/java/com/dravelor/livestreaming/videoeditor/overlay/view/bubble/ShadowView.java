/*
 * Measures the usable screen area for the bubble overlay from a window that can't take focus or
 * touches. Once attached, it listens for global layout passes and system UI visibility changes,
 * and removes both listeners on detach. Either event calls report(), which fills one shared Rect
 * with the window's visible display frame and passes it to the listener with the newest UI flags.
 * A visibility change saves its flags first, so later layout reports send them again. The caller
 * adds the view with getWindowLayoutParams().
 */
package com.dravelor.livestreaming.videoeditor.overlay.view.bubble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.dravelor.livestreaming.videoeditor.callback.OnRegionChangeListener;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

/**
 * Invisible, untouchable window one pixel wide and as tall as the screen. It reports its visible
 * display frame (and the last system UI flags, or -1 when none were seen) whenever its layout or
 * the system bars change, so the bubbles can follow the status and navigation bars.
 */
@SuppressLint("ViewConstructor")
public class ShadowView extends View implements ViewTreeObserver.OnGlobalLayoutListener,
        View.OnSystemUiVisibilityChangeListener {

    private final WindowManager.LayoutParams layoutParams;
    private final OnRegionChangeListener listener;
    private final Rect frame = new Rect();
    /**
     * Stays -1 until the first visibility callback, so layout reports made before then pass -1 and
     * the listener must accept it.
     */
    private int lastUiFlags = -1;

    public ShadowView(Context context, OnRegionChangeListener listener) {
        super(context);
        this.listener = listener;
        layoutParams = new WindowManager.LayoutParams();
        // One pixel wide and full height, with FLAG_LAYOUT_IN_SCREEN, so the window spans the
        // screen's height and its visible frame shows where the bars cut in.
        layoutParams.width = 1;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.type = DeviceUtils.getOverlayWindowType();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private void report(int uiFlags) {
        if (listener != null) {
            // The same Rect is refilled and handed over on every report, so a listener that keeps
            // it must copy it.
            getWindowVisibleDisplayFrame(frame);
            listener.onRegionChanged(frame, uiFlags);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here rather than in the constructor because the observer belongs to the
        // attached view tree; onDetachedFromWindow undoes both registrations.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        report(lastUiFlags);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Saved before reporting so that later layout-only reports carry these flags instead of
        // -1.
        lastUiFlags = visibility;
        report(visibility);
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }
}

/*
 * Wraps a FrameLayout container in a WindowManager overlay window whose size, position and touch
 * flags live in one shared LayoutParams. Setters only edit those params. show() clamps the
 * position into the screen less marginLimit, then adds the window or updates it; updateView()
 * pushes changes without clamping, and dismiss() removes the window. setContentView must be called
 * before the first show().
 */
package com.dravelor.livestreaming.videoeditor.floating2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

public abstract class FloatingWindow {
    private final WindowManager windowManager;
    public final Context context;
    public final ViewGroup container;
    /**
     * Gap kept from every screen edge by the position setters; a negative value also lets the
     * window extend past the screen.
     */
    private int marginLimit = 0;

    protected final WindowManager.LayoutParams layoutParams;

    private boolean showing = false;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Built through an overridable method from the constructor, so a subclass override runs
        // before that subclass's own fields are set.
        layoutParams = createLayoutParams();
        container = new FrameLayout(context);
    }

    public void dismiss() {
        Logger.log("FloatingWindow", "the window isShowing: " + showing);
        if (showing) {
            try {
                // Errors are logged and showing is cleared anyway, so a later show() tries addView
                // again.
                windowManager.removeViewImmediate(container);
            } catch (Exception e) {
                Logger.log("FloatingWindow", "removeView error: " + e.getMessage());
            }
            showing = false;
        }
    }

    public int getWindowHeight() {
        return layoutParams.height;
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        // Defaults to 200 by 200 px at the top-left origin.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                200, 200,
                DeviceUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.windowAnimations = 0;
        return windowParams;
    }

    public int getWindowWidth() {
        return layoutParams.width;
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateView() {
        // Does nothing until shown; unlike show(), it applies the position without clamping.
        if (showing) {
            try {
                windowManager.updateViewLayout(container, layoutParams);
            } catch (Exception e) {
                Logger.log("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }
    public void setContentView(View contentView) {
        // Only one content view is kept; any previous child is dropped.
        container.removeAllViews();
        container.addView(contentView);
    }

    public void setHeight(int height) {
        // Like setWidth, this takes effect on the next show() or updateView().
        layoutParams.height = height;
    }

    public void setMarginLimit(int marginLimit) {
        this.marginLimit = marginLimit;
        // Negative margins set FLAG_LAYOUT_NO_LIMITS so the window may sit partly off screen; zero
        // or more clears it.
        if (this.marginLimit < 0) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    public void setTouchable(boolean touchable) {
        if (touchable) {
            // The two flags are swapped as a pair: a touchable window passes outside touches on,
            // while an untouchable one receives none.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setPositionX(int x) {
        // Clamps x to marginLimit..screenWidth - marginLimit - width: screen 1080, margin 20 and
        // width 200 allow 20..860, so 1000 becomes 860. If the window is wider than that span, the
        // upper bound wins and x can fall below the margin.
        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - marginLimit - getWindowWidth(), Math.max(marginLimit, x));
    }

    public void setPositionY(int y) {
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - marginLimit - getWindowHeight(), Math.max(marginLimit, y));
    }

    public void show() {
        Logger.log("FloatingWindow", "the window isShowing: " + showing);
        // Re-clamping here applies any size or margin change made since the position was set.
        setPositionX(layoutParams.x);
        setPositionY(layoutParams.y);
        if (showing) {
            try {
                windowManager.updateViewLayout(container, layoutParams);
            } catch (Exception e) {
                Logger.log("FloatingWindow", "window update position failed: " + e.getMessage());
            }
        } else {
            // Adding an empty container is refused with an exception.
            if (container.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                windowManager.addView(container, layoutParams);
                // showing becomes true only after addView succeeds.
                showing = true;
            } catch (Exception e) {
                showing = false;
                Logger.log("FloatingWindow", "window add failed: " + e.getMessage());
            }
        }
    }
}

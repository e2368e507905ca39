/*
 * Full-screen overlay whose only child is a black view. showDim and hideDim fade that view's alpha
 * between 0 and 0.4 and switch the window between touchable and untouchable. Each first cancels
 * any running fade, then swaps the window flags, then animates the alpha or sets it directly.
 * While dimmed, the window receives touches, and every ACTION_DOWN notifies the background
 * listener. The window parameters are built here and exposed through getWindowLayoutParams, and
 * the flag updates reuse that same object.
 */
package com.dravelor.livestreaming.videoeditor.floating3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.dravelor.livestreaming.videoeditor.callback.OnCloseListener;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class DimWindowView extends FrameLayout {
    private final View dimView;
    protected final WindowManager windowManager;
    private final TimeInterpolator interpolator;
    /**
     * Built once and exposed by getWindowLayoutParams; updateFlags mutates this same object and
     * passes it back to updateViewLayout.
     */
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Kept in a field so a later show or hide can stop a fade that is still running.
     */
    private ValueAnimator alphaAnimator;
    private OnCloseListener backgroundListener;

    public DimWindowView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.type = DeviceUtils.getOverlayWindowType();
        // Same value as flagsFor(false), so the window starts out ignoring touches, matching the
        // transparent dim view.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format= PixelFormat.TRANSLUCENT;
        // Overshoot goes past the target before settling, so the alpha briefly crosses 0.4 or 0
        // near the end; the end listeners pin the exact final value.
        interpolator = new OvershootInterpolator();
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0F);
        addView(dimView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void cancelAnimator() {
        if (alphaAnimator != null) {
            // Listeners are removed before cancel so the old fade's cancel callback cannot pin the
            // alpha to its own target after the new call has started.
            alphaAnimator.removeAllListeners();
            alphaAnimator.removeAllUpdateListeners();
            alphaAnimator.cancel();
        }
    }

    private void updateFlags(boolean modal) {
        try {
            layoutParams.flags = flagsFor(modal);
            // updateViewLayout only works while the view is attached to the window manager. Before
            // that, it throws, which is printed and ignored, so only the stored flags change.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideDim(boolean animate) {
        cancelAnimator();
        // Touches stop being taken at once, even though the dim is still visible while it fades
        // out.
        updateFlags(false);
        if (animate) {
            // Starts from the full 0.4 even if a cancelled show had only reached part of it, so a
            // quick show-then-hide can jump up before fading.
            alphaAnimator = ValueAnimator.ofFloat(0.4f, 0);
            alphaAnimator.setDuration(150);
            alphaAnimator.setInterpolator(interpolator);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dimView.setAlpha((float)animation.getAnimatedValue());
                }
            });
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    dimView.setAlpha(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dimView.setAlpha(0);
                }
            });
            alphaAnimator.start();
        } else {
            dimView.setAlpha(0F);
        }
    }

    public void showDim(boolean animate) {
        cancelAnimator();
        // Touchability is enabled before the fade begins, so a tap during the 150 ms fade-in
        // already reaches dispatchTouchEvent.
        updateFlags(true);
        if (animate) {
            alphaAnimator = ValueAnimator.ofFloat(0.0f, 0.4f);
            alphaAnimator.setDuration(150);
            alphaAnimator.setInterpolator(interpolator);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dimView.setAlpha((float)animation.getAnimatedValue());
                }
            });
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    dimView.setAlpha(0.4f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dimView.setAlpha(0.4f);
                }
            });
            alphaAnimator.start();
        } else {
            dimView.setAlpha(0.4F);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the down event notifies, so one gesture calls onClose at most once; the event is
        // still passed on to children.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(backgroundListener != null) {
                backgroundListener.onClose();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public int flagsFor(boolean modal) {
        // The two results differ only in FLAG_NOT_TOUCHABLE: modal keeps the window touchable,
        // non-modal lets touches pass through. FLAG_NOT_FOCUSABLE is always set, so the window
        // never takes key focus.
        return modal ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public void setBackgroundListener(OnCloseListener listener) {
        backgroundListener = listener;
    }
}

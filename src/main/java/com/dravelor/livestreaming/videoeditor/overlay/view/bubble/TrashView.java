/*
 * Full-screen overlay window whose content is a dark gradient shade at the bottom and, above it, a
 * container with a fixed icon and an action icon stacked in the centre. A dragging bubble passes
 * its touch events to handleTouch, which drives one shared animator between open and closed
 * through animateTo, and the opened flag tracks the target state. Hit testing reads the icon
 * centre from the current display metrics and sizes its square bounds from actionSize, which
 * updateSize sets. setScaleTrashIcon swaps which icon shows while a bubble is over the target.
 */
package com.dravelor.livestreaming.videoeditor.overlay.view.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.dravelor.livestreaming.videoeditor.callback.OnProgressListener;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

/**
 * Untouchable overlay with a trash target at the bottom centre. It opens while a bubble is being
 * dragged and closes on release. The listener hears onTrashAnimationStarted(code) when an open
 * (1) or close (2) animation starts, onTrashAnimationEnded(code) when it ends, and
 * onUpdateActionTrashIcon() when the action icon should be sized to the dragged bubble. Positions
 * are in bubble layout coordinates (screen y minus the status bar).
 */
public class TrashView extends FrameLayout {

    /**
     * Passed to the listener's start and end callbacks so it can tell opening from closing.
     */
    private static final int ANIMATION_OPEN = 1;
    private static final int ANIMATION_CLOSE = 2;
    /**
     * Used both to grow the action icon and to size getTrashBounds, so the hit area matches the
     * enlarged icon.
     */
    private static final float ACTION_SCALE = 1.2f;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final DisplayMetrics metrics = new DisplayMetrics();
    private final FrameLayout content;
    private final FrameLayout iconContainer;
    private final ImageView fixedIcon;
    private final ImageView actionIcon;
    private final int iconSize;
    private final int bottomMargin;
    private final int statusBarHeight;
    /**
     * Starts at iconSize and is raised by updateSize; getTrashBounds reads it.
     */
    private int actionSize;
    /**
     * Set before the animation starts, so isVisible() gives the target state and not the progress
     * of the fade.
     */
    private boolean opened;
    /**
     * At most one animation runs; it is null when none is running.
     */
    private ValueAnimator animator;
    private OnProgressListener listener;

    public TrashView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        iconSize = DeviceUtils.dpToPx(56);
        bottomMargin = DeviceUtils.dpToPx(40);
        actionSize = iconSize;
        // Subtracted in getTrashIconCenterY to turn screen y into bubble layout coordinates.
        statusBarHeight = BaseFloatingView.getSystemDimen(getResources(), "status_bar_height");

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.type = DeviceUtils.getOverlayWindowType();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        content = new FrameLayout(context);
        View shade = new View(context);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x99000000, Color.TRANSPARENT}));
        // The shade covers twice the icon plus twice the margin; with iconSize 168 px and
        // bottomMargin 120 px it is 168*2 + 120*2 = 576 px tall.
        LayoutParams shadeParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                iconSize * 2 + bottomMargin * 2, Gravity.BOTTOM);
        content.addView(shade, shadeParams);

        iconContainer = new FrameLayout(context);
        fixedIcon = new ImageView(context);
        actionIcon = new ImageView(context);
        actionIcon.setVisibility(View.INVISIBLE);
        iconContainer.addView(fixedIcon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        iconContainer.addView(actionIcon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        containerParams.bottomMargin = bottomMargin;
        content.addView(iconContainer, containerParams);
        // Starts in the closed state: invisible, with the icons pushed down by one icon height,
        // the same values close() ends on.
        content.setAlpha(0f);
        iconContainer.setTranslationY(iconSize);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void animateTo(final int code, final float alpha) {
        // Listeners come off before cancel() because cancelling fires onAnimationEnd, which would
        // snap to the old end values, clear the new animator field and report an ended animation
        // that was only interrupted.
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        if (listener != null) {
            listener.onTrashAnimationStarted(code);
        }
        // Alpha starts from its current value, so reversing midway continues from there; closing
        // at alpha 0.6 and then reopening fades 0.6 to 1 over 200 ms.
        final float startAlpha = content.getAlpha();
        final float startShift = content.getTranslationY();
        final float endShift = alpha > 0 ? 0 : iconSize;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // p runs from 0 to 1 and blends each property from its start value to its end
                // value.
                float p = (float) animation.getAnimatedValue();
                content.setAlpha(startAlpha + (alpha - startAlpha) * p);
                iconContainer.setTranslationY(startShift + (endShift - startShift) * p);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Final values are set exactly, and the field is cleared so the next animateTo or
                // detach finds nothing running.
                content.setAlpha(alpha);
                iconContainer.setTranslationY(endShift);
                animator = null;
                if (listener != null) {
                    listener.onTrashAnimationEnded(code);
                }
            }
        });
        animator.start();
    }

    private void open() {
        opened = true;
        animateTo(ANIMATION_OPEN, 1f);
    }

    private void close() {
        opened = false;
        animateTo(ANIMATION_CLOSE, 0f);
    }

    /**
     * A touch-down sizes the action icon to the bubble, the first move opens the trash and the
     * release closes it again.
     */
    public void handleTouch(MotionEvent event, int x, int y) {
        // Only these four actions matter; any other event leaves the trash as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onUpdateActionTrashIcon();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The guard stops every move event from restarting the open animation.
                if (!opened) {
                    open();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (opened) {
                    close();
                }
                break;
        }
    }

    public boolean isVisible() {
        return opened;
    }

    public float getTrashIconCenterX() {
        // Metrics are read again on each call so a rotation or display change is picked up.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 2f;
    }

    public float getTrashIconCenterY() {
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // With heightPixels 1920, statusBarHeight 72, bottomMargin 120 and iconSize 168 this gives
        // 1920 - 72 - 120 - 84 = 1644.
        return metrics.heightPixels - statusBarHeight - bottomMargin - iconSize / 2f;
    }

    public void getTrashBounds(Rect outRect) {
        // Half the side of a square sized to the larger of the fixed icon and the scaled action
        // icon; with iconSize 168 and actionSize 200 the half is max(168, 240) / 2 = 120.
        int half = (int) (Math.max(iconSize, actionSize * ACTION_SCALE) / 2);
        int cx = (int) getTrashIconCenterX();
        int cy = (int) getTrashIconCenterY();
        outRect.set(cx - half, cy - half, cx + half, cy + half);
    }

    /**
     * While a bubble is over the trash, the action icon replaces the fixed one and grows.
     */
    public void setScaleTrashIcon(boolean scale) {
        fixedIcon.setVisibility(scale ? View.INVISIBLE : View.VISIBLE);
        actionIcon.setVisibility(scale ? View.VISIBLE : View.INVISIBLE);
        // Cancels any running scale so quick toggles don't let an older animation finish on top of
        // the new target.
        actionIcon.animate().cancel();
        actionIcon.animate().scaleX(scale ? ACTION_SCALE : 1f).scaleY(scale ? ACTION_SCALE : 1f)
                .setDuration(100).start();
    }

    /**
     * The action icon takes the bubble's size, never smaller than the fixed icon.
     */
    public void updateSize(int width, int height) {
        // A bubble of 150 x 200 with iconSize 168 gives an actionSize of 200; a 100 x 100 bubble
        // stays at 168.
        actionSize = Math.max(iconSize, Math.max(width, height));
        LayoutParams params = (LayoutParams) actionIcon.getLayoutParams();
        // Width and height are always set together, so checking width is enough to skip a needless
        // relayout.
        if (params.width != actionSize) {
            params.width = actionSize;
            params.height = actionSize;
            actionIcon.setLayoutParams(params);
        }
    }

    public void setActionTrashIconImage(@DrawableRes int resId) {
        actionIcon.setImageResource(resId);
        // After a new image, the listener is asked to size the action icon again, just as on
        // touch-down.
        if (listener != null) {
            listener.onUpdateActionTrashIcon();
        }
    }

    public void setFixedTrashIconImage(@DrawableRes int resId) {
        fixedIcon.setImageResource(resId);
    }

    public void setTrashViewListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A removed trash must not call back into bubbles that are gone.
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        // Cleared so that after the view is added again the first move opens it, and the content
        // starts hidden.
        opened = false;
        content.setAlpha(0f);
        super.onDetachedFromWindow();
    }
}

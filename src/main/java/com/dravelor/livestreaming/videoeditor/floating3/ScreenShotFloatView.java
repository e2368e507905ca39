/*
 * Floating button that rests against the left or right screen edge, shrunk to dimScale and pushed
 * dimMargin further out, and that can be dragged with a finger. adjustToScreen derives two
 * rectangles from the display and view sizes: dockRect, where the button docks, and boundsRect,
 * narrowed by pressedMargin on each side. The touch callbacks move state between pressed, dragged
 * and docked, and moveTo changes position and scale either at once or through a 250 ms animation.
 */
package com.dravelor.livestreaming.videoeditor.floating3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;

/**
 * Floating icon button docked at a side edge, hanging overMargin past it. A tap fires the click
 * listener; a drag moves it and the release snaps it back to an edge.
 */
public class ScreenShotFloatView extends BaseFloatingView {

    // 4097 dragged, 4098 pressed, 4099 docked
    private int state = 4099;
    /**
     * The x range runs from -overMargin to the right limit and the y range from 0 to the lowest
     * top position; set in adjustToScreen.
     */
    private final Rect dockRect = new Rect();
    private float dimScale = 1f;
    private int pressedMargin;
    private long pressDuration = 50;
    private int overMargin;
    private int dimMargin;
    private View.OnClickListener clickListener;
    private ValueAnimator animator;

    public ScreenShotFloatView(Context context) {
        super(context);
    }

    /**
     * moveDirection 1 and 2 fix the side; otherwise the button's center decides, e.g. x 700 and
     * width 100 on a 1080-wide screen gives 750 > 540, so the right side.
     */
    private boolean isOnRight() {
        if (moveDirection == 1) {
            return false;
        }
        if (moveDirection == 2) {
            return true;
        }
        return layoutParams.x + getWidth() / 2 > displayMetrics.widthPixels / 2;
    }

    /**
     * x of the button at its edge, moved further out by margin.
     */
    private int edgeX(boolean right, int margin) {
        // e.g. with dockRect.left at -30 and margin 10, the left edge x is -40.
        return right ? dockRect.right + margin : dockRect.left - margin;
    }

    private void cancelAnimation() {
        // Listeners are removed before cancel, because cancel would otherwise run onAnimationEnd
        // and set the old end state after a new move or a press has started.
        animate().cancel();
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void moveTo(final int x, final int y, final float scale, long duration, final int endState) {
        cancelAnimation();
        // With no duration, or nothing to change, the target is applied at once and the end state
        // set without an animator.
        if (duration <= 0 || (layoutParams.x == x && layoutParams.y == y && getScaleX() == scale)) {
            layoutParams.x = x;
            layoutParams.y = y;
            setScale(scale);
            state = endState;
            refreshLayout();
            return;
        }
        final int startX = layoutParams.x;
        final int startY = layoutParams.y;
        final float startScale = getScaleX();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Position and scale move linearly in p, which the DecelerateInterpolator slows
                // toward the end.
                float p = (float) animation.getAnimatedValue();
                layoutParams.x = startX + (int) ((x - startX) * p);
                layoutParams.y = startY + (int) ((y - startY) * p);
                setScale(startScale + (scale - startScale) * p);
                refreshLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                state = endState;
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void dock(boolean animate) {
        // y is clamped into dockRect, x goes to the nearer edge and the scale to dimScale;
        // animated docks take 250 ms.
        int y = Math.min(Math.max(dockRect.top, layoutParams.y), dockRect.bottom);
        moveTo(edgeX(isOnRight(), dimMargin), y, dimScale, animate ? 250 : 0, 4099);
    }

    public void setDimScale(float dimScale) {
        this.dimScale = dimScale;
    }

    public void setPressedMargin(int pressedMargin) {
        this.pressedMargin = pressedMargin;
    }

    public void setPressDuration(long pressDuration) {
        this.pressDuration = pressDuration;
    }

    public void setOverMargin(int overMargin) {
        this.overMargin = overMargin;
    }

    public void setDimMargin(int dimMargin) {
        this.dimMargin = dimMargin;
    }

    /**
     * Initial position; BaseFloatingView.onPreDraw resolves the unset and marker values.
     */
    public void setOffset(int x, int y) {
        // Stored in the base view's layoutX/layoutY and not applied until its onPreDraw.
        layoutX = x;
        layoutY = y;
    }

    public void setPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Keeps a docked button at its edge after any layout change.
     */
    public void adjustLayout() {
        // Only a docked, still, draggable button is moved; a press, a drag or a running animation
        // owns the position.
        if (state != 4099 || animator != null || !draggable) {
            return;
        }
        int x = edgeX(isOnRight(), dimMargin);
        int y = Math.min(Math.max(dockRect.top, layoutParams.y), dockRect.bottom);
        if (x != layoutParams.x || y != layoutParams.y) {
            layoutParams.x = x;
            layoutParams.y = y;
            refreshLayout();
        }
    }

    @Override
    public void adjustToScreen(boolean reset) {
        int oldWidth = displayMetrics.widthPixels;
        int oldHeight = displayMetrics.heightPixels;
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The right limit lets the view hang overMargin past the screen edge; e.g. a 1080-wide
        // screen, a 120-wide view, overMargin 30 and no nav offset give 990.
        int right = displayMetrics.widthPixels - width + overMargin + navOffsetRight;
        int bottom = displayMetrics.heightPixels - topInset - height + navOffsetBottom;
        // With pressedMargin 20, the example above gives boundsRect from -10 to 970, while
        // dockRect spans -30 to 990.
        boundsRect.set(-overMargin + pressedMargin, 0, right - pressedMargin, bottom);
        dockRect.set(-overMargin, 0, right, bottom);
        // Re-docks without animation only on reset or a display size change, never during a drag,
        // and only when draggable.
        if ((reset || oldWidth != displayMetrics.widthPixels || oldHeight != displayMetrics.heightPixels)
                && state != 4097 && draggable) {
            dock(false);
        }
    }

    @Override
    public boolean onPreDraw() {
        // The base resolves the position first; returning true lets the frame draw.
        super.onPreDraw();
        adjustToScreen(false);
        dock(false);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && getVisibility() == View.VISIBLE && draggable) {
            // The finger now drives the position; pressedMargin pulls it in through boundsRect.
            cancelAnimation();
            state = 4098;
            // Pressing scales the button back to full size over pressDuration.
            animate().scaleX(1f).scaleY(1f).setDuration(pressDuration).start();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDragStart() {
        // A running dock animation is cut so it does not fight the finger.
        cancelAnimation();
        setScale(1f);
        state = 4097;
    }

    @Override
    protected void onDragEnd() {
        dock(true);
    }

    @Override
    protected void onTap() {
        // The button docks again before the listener runs.
        dock(true);
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void stopAnimation() {
        cancelAnimation();
    }

    /**
     * Stored here instead of passed to View, so clicks arrive only through onTap.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        clickListener = l;
    }
}

/*
 * Floating menu bubble that docks to a screen side and moves through the press, expand, collapse
 * and arrow-only values held in state. A tap runs changeState(4098): the bubble slides fully onto
 * the dock edge, is held vertically inside limitRect inset by pressedOffset, then dispatchClick
 * fires. Expanding posts collapseRunnable after 450 ms. Collapsing slides the bubble past the edge
 * while shrinking and fading it, then, unless viewState is icon only, autoHideRunnable after 2000
 * ms leaves just the arrow. All moves write layoutParams and call refreshLayout, and one animator
 * field holds the running animation.
 */
package com.dravelor.livestreaming.videoeditor.floating3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;

public class FloatMenuView extends BaseFloatingView {
    /**
     * Scale of the collapsed bubble; the expand animation grows it by 0.2, reaching exactly 1 with
     * this value.
     */
    protected final float minScale;
    /**
     * Set equal to dockRect in adjustToScreen; used for the drag-end target and the vertical
     * clamp.
     */
    protected final Rect limitRect;
    protected final int edgePadding;
    protected final Rect dockRect;
    private View mainView;
    private View iconView;
    private RecTextView timeText;
    private View arrowView;
    private View toggleView;
    // 4097 dragged, 4098 pressed, 4099 collapsed, 4100 expanded, 4101 arrow only
    private int state;
    private boolean pressAfterShow = true;
    /**
     * Only collapses if still expanded when it fires, so a state change in the 450 ms gap cancels
     * the effect even if the callback was not removed.
     */
    private Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == 4100) {
                changeState(4099, true);
            }
        }
    };

    protected View.OnClickListener clickListener;
    /**
     * Icon-only bubbles never shrink to the arrow; timer bubbles do.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewState != 8193) {
                changeState(4101, false);
            }
        }
    };

    protected ValueAnimator animator;
    // 8193 icon only, 8194 and 8195 timer with the toggle selected or not
    private int viewState;
    protected int pressedOffset;

    public FloatMenuView(Context context) {
        super(context);
        setId(R.id.id_menu);
        // 0 means drag end snaps to whichever side is nearer.
        setMoveDirection(0);
        edgePadding = getResources().getDimensionPixelOffset(R.dimen.menu_view_padding);
        minScale = 0.8f;
        limitRect = new Rect();
        dockRect = new Rect();
        viewState = 8193;
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu, this, false);
        mainView = view.findViewById(R.id.layout_main);
        iconView = view.findViewById(R.id.img_icon);
        timeText = view.findViewById(R.id.text);
        arrowView = view.findViewById(R.id.img_arrow);
        toggleView = view.findViewById(R.id.img_toggle);
        addView(view);
    }

    private void snapToEdge() {
        int x = layoutParams.x;
        // y is clamped into limitRect, e.g. top 0, bottom 2000 and y -50 gives 0.
        int y = Math.min(Math.max(limitRect.top, layoutParams.y), limitRect.bottom);
        // 0 snaps to the nearer side, 1 to the left, 2 to the right
        if (moveDirection == 0) {
            int widthPixels = displayMetrics.widthPixels;
            // Nearer side is chosen against the midpoint of the free width: screen 1080 and bubble
            // 120 give 480, so x 500 goes right.
            x = layoutParams.x > (widthPixels - getWidth()) / 2 ? limitRect.right : limitRect.left;
        } else if (moveDirection == 1) {
            x = limitRect.left;
        } else if (moveDirection == 2) {
            x = limitRect.right;
        }
        // When already at the target no animation runs, and the menu collapses at once.
        if (layoutParams.x != x || layoutParams.y != y) {
            int startX = layoutParams.x;
            final float deltaX = x - startX;
            int startY = layoutParams.y;
            final float deltaY = y - startY;
            animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Interpolated from the fixed start, not added per frame, so frames can be
                    // dropped without drift.
                    layoutParams.x = startX + (int) (deltaX * value);
                    layoutParams.y = startY + (int) (deltaY * value);
                    refreshLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Collapse follows every snap, animated or not.
                    changeState(4099, true);
                }
            });
            animator.setDuration(450);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        } else {
            changeState(4099, true);
        }
        // Drag tracking fields from the base are cleared here, after the snap animation has
        // started, so the next touch starts fresh.
        touchOffsetX = 0f;
        touchOffsetY = 0f;
        downRawX = 0;
        downRawY = 0;
        dragging = false;
    }

    private void scheduleAutoHide() {
        if (viewState != 8193) {
            // The posted runnable is removed by the next changeState, so only the last scheduled
            // hide can fire.
            postDelayed(autoHideRunnable, 2000);
        }
    }

    private void animateToX(final boolean expand, final int x1, final int x2, long duration, Animator.AnimatorListener animatorListener) {
        // Callers only call this when x1 differs from x2, so dx is never zero in the progress
        // division.
        final int dx = Math.abs(x2 - x1);
        final int y = layoutParams.y;
        animator = ValueAnimator.ofInt(x1, x2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int x = (int) animation.getAnimatedValue();
                // p runs from 0 to 1. Expanding maps it to alpha 0.5 to 1 and scale minScale to
                // minScale+0.2; collapsing maps it to alpha 1 to 0.5 and scale 1 to minScale. E.g.
                // with dx 100 and 25 px travelled, expand gives alpha 0.625 and scale 0.85.
                float p = Math.abs(x1 - x) / (float) dx;
                if (expand) {
                    moveTo(x,  y, 0.5f * p + 0.5f, 0.2f * p + minScale);
                } else {
                    moveTo(x, y, 1f - 0.5f * p, 1f - (1f - minScale) * p);
                }
            }
        });
        animator.addListener(animatorListener);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void moveTo(int x, int y, float alpha, float scale) {
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.alpha = alpha;
        setScale(scale);
        refreshLayout();
    }

    public void dispatchClick() {
        // The listener stored by setOnClickListener is only ever called from here, not by the
        // view's own click handling.
        if (clickListener != null) {
            clickListener.onClick(FloatMenuView.this);
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Children get their own click too, so listeners on inflated views run on each
            // dispatched tap.
            child.performClick();
        }
    }

    public void changeState(int state, final boolean anim) {
        // Visibility is applied before the same-state check, so it is refreshed even when nothing
        // else changes.
        arrowView.setVisibility(state == 4101 ? View.VISIBLE : View.INVISIBLE);
        mainView.setVisibility(state == 4101 ? View.INVISIBLE : View.VISIBLE);
        // Repeating the pressed state still clicks: snapVertical(true) always ends in
        // dispatchClick, after an animation if y must move.
        if (this.state == state) {
            if (this.state == 4098) {
                snapVertical(true);
            }
            return;
        }
        // Pending collapse and auto-hide timers from the old state are dropped so they cannot act
        // on the new one.
        removeCallbacks(collapseRunnable);
        removeCallbacks(autoHideRunnable);
        this.state = state;
        int x = layoutParams.x;
        // Side test uses the position before any move in this call; same midpoint rule as
        // snapToEdge.
        boolean menuOnRight = x > (displayMetrics.widthPixels - getWidth()) / 2;
        switch (state) {
            case 4099:
                // Collapsed bubble sits edgePadding beyond the dock edge, partly off screen, e.g.
                // left edge 0 and padding 20 gives -20.
                int x1 = menuOnRight ?  dockRect.right + edgePadding : dockRect.left - edgePadding;
                if (!anim || x1 == x) {

                    // The instant path uses alpha 0.8, while the animated path ends at 0.5.
                    moveTo(x1, layoutParams.y, 0.8f, minScale);
                    scheduleAutoHide();
                    return;
                }
                animateToX(false, x, x1, 300, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                       scheduleAutoHide();
                    }
                });
                return;
            case 4101:
                if (viewState != 8193) {
                    int xPos = menuOnRight ? dockRect.right : dockRect.left;
                    // Arrow is rotated 180 on the right side.
                    arrowView.setRotation(menuOnRight ? 180 : 0);
                    moveTo(xPos, layoutParams.y, 1f, 1f);
                    return;
                }
                return;
            case 4097:
            case 4100:
                // A drag or expand cancels any running slide first so it cannot overwrite this
                // position.
                stopAnimation();
                // Both dragging and expanding put the bubble fully on the dock edge at full alpha
                // and scale.
                int edgeX = layoutParams.x > (displayMetrics.widthPixels - getWidth()) / 2 ? dockRect.right : dockRect.left;
                moveTo(edgeX, layoutParams.y, 1f, 1f);
                if (state == 4100) {
                    postDelayed(collapseRunnable, 450);
                }
                return;
            case 4098:
                // Set again here because the top of the method applies visibility from the new
                // state value.
                arrowView.setVisibility(View.INVISIBLE);
                mainView.setVisibility(View.VISIBLE);
                final int xPos = menuOnRight ? dockRect.right : dockRect.left;
                if (layoutParams.x != xPos) {
                    if (anim) {
                        // After the slide, y is clamped without animation and the click fires at
                        // once.
                        animateToX(true, x, xPos, 150, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                snapVertical(false);
                            }
                        });
                        return;
                    }
                    moveTo(xPos, layoutParams.y, 1f, 1f);
                    snapVertical(false);
                    return;
                }
                // Already on the edge, so only the vertical clamp runs, animated, then the click.
                snapVertical(true);
        }
    }

    public void setTimeText(long timeMills) {
        timeText.setText(BitmapUtils.formatDuration(timeMills, false));
    }

    @Override
    public void stopAnimation() {
        // A finished animator is left in place; only one still running is cancelled. Listeners are
        // removed first so cancel does not trigger the collapse or click in its end callback.
        if (animator != null && animator.isStarted()) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch freezes the bubble where it is, before the base class sees the event.
            stopAnimation();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDragStart() {
        changeState(4097, false);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    protected void onDragEnd() {
        snapToEdge();
    }

    @Override
    protected void onTap() {
        changeState(4098, true);
    }

    @Override
    public boolean onPreDraw() {
        int viewHeight = getMeasuredHeight();
        int displayHeight = displayMetrics.heightPixels;
        // First placement is on the right dock edge, vertically centred in the area below
        // topInset: height 2340, inset 80 and bubble 150 give 1055.
        layoutX = dockRect.right;
        layoutY = (displayHeight - topInset) / 2 - viewHeight / 2;
        super.onPreDraw();
        // Starts pressed, which clicks once, unless setPressAfterShow(false) was called; then it
        // starts expanded and collapses after 450 ms.
        changeState(pressAfterShow ? 4098 : 4100, false);
        return true;
    }

    @Override
    public void adjustToScreen(boolean reset) {
        int oldHeight = displayMetrics.heightPixels;
        int oldWidth = displayMetrics.widthPixels;
        int oldDockWidth = dockRect.width();
        int oldDockHeight = dockRect.height();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int newWidth = getMeasuredWidth();
        int newHeight = getMeasuredHeight();
        int newDisplayWidth = displayMetrics.widthPixels;
        int newDisplayHeight = displayMetrics.heightPixels;
        // Bounds allow the bubble up to one width off each side and two heights above the top.
        boundsRect.set(-newWidth, newHeight * -2, newDisplayWidth + newWidth + navOffsetRight, newDisplayHeight + newHeight + navOffsetBottom);
        dockRect.set(0, 0, newDisplayWidth - newWidth + navOffsetRight, newDisplayHeight - topInset - newHeight + navOffsetBottom);
        limitRect.set(0, 0, newDisplayWidth - newWidth + navOffsetRight, newDisplayHeight - topInset - newHeight + navOffsetBottom);
        // The menu is only re-placed on a reset or a display size change. A collapsed or
        // arrow-only menu is re-expanded first.
        if(reset || oldWidth != newDisplayWidth || oldHeight != newDisplayHeight) {
            if(getState() == 4099 || getState() == 4101) {
                changeState(4100, false);
            }
            if (moveDirection == 0) {
                layoutParams.x = layoutParams.x > (newDisplayWidth - newWidth)/2 ? dockRect.right : dockRect.left;
            } else if (moveDirection == 1) {
                layoutParams.x = dockRect.left;
            } else if (moveDirection == 2) {
                layoutParams.x = dockRect.right;
            } else {
                // For any other moveDirection, x is rescaled to the new dock width: old width 960,
                // new 1800, x 480 gives 900. The division is float, so a zero old width gives NaN
                // or infinity instead of throwing, and the clamp bounds the result.
                int xRate = (int) ((layoutParams.x * dockRect.width() / (float) oldDockWidth) + 0.5f);
                layoutParams.x = Math.min(Math.max(dockRect.left, xRate), dockRect.right);
            }
            // y is rescaled the same way against the old dock height, then clamped.
            int yRate = (int) ((layoutParams.y * dockRect.height() / (float) oldDockHeight) + 0.5f);
            layoutParams.y = Math.min(Math.max(dockRect.top, yRate), dockRect.bottom);
            refreshLayout();
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Does not call super, so the view itself never registers this listener.
        clickListener = l;
    }

    public void setPressAfterShow(boolean pressAfterShow) {
        this.pressAfterShow = pressAfterShow;
    }

    public void setPressedOffset(int pressedOffset) {
        this.pressedOffset = pressedOffset;
    }

    public void setViewState(int viewState) {
        // Stored before the switch, so values outside the three cases are still kept and change
        // the auto-hide checks.
        this.viewState = viewState;
        switch (viewState) {
            case 8194:
                toggleView.setSelected(true);
                iconView.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                return;
            case 8195:
                toggleView.setSelected(false);
                iconView.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                return;
            case 8193:
                iconView.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                // Switching to icon only re-expands the bubble, which also cancels any pending
                // auto-hide.
                changeState(4100, true);
                return;
            default:
                return;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            changeState(4100, false);
        } else {
            // Hiding sets the state field directly without moving the bubble or cancelling posted
            // runnables.
            state = 4099;
        }
        super.setVisibility(visibility);
    }

    public void snapVertical(boolean click) {
        int y = layoutParams.y;
        // The clamp keeps pressedOffset away from each limit: top 0, offset 100 and y 40 give 100.
        if(y < limitRect.top + pressedOffset) {
            y = limitRect.top + pressedOffset;
        } else if(y > limitRect.bottom - pressedOffset) {
            y = limitRect.bottom - pressedOffset;
        }
        if(y != layoutParams.y) {
            if(click) {
                animator = ValueAnimator.ofInt(layoutParams.y, y);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.y = (Integer) animation.getAnimatedValue();
                        refreshLayout();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // With animation, the click waits until the bubble has finished moving.
                        FloatMenuView.this.dispatchClick();
                    }
                });
                animator.setDuration(100);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                return;
            } else {
                layoutParams.y = y;
                refreshLayout();
            }
        }
        // Reached when y was already in range or was set directly, so the click fires at once.
        dispatchClick();
    }
}

/*
 * Draggable floating control with three display states: normal shows the avatar, expanded shows
 * the timer text in a padded card, and idle swaps which top-level views are visible after three
 * seconds without movement. Drag hooks from the base class drive it. A drag start notifies the
 * move listener and returns to normal, a drag end animates the view to a screen edge and then
 * schedules the idle timer, and a tap expands the view, keeps it inside the pressed-offset margins
 * and then delivers the click. adjustToScreen fills screenBounds, the range every snap and clamp
 * uses. The shared animator field lets any touch-down cancel a move that is still running.
 */
package com.dravelor.livestreaming.videoeditor.floating2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class FloatingControlView extends BaseFloatingView {
    /**
     * Milliseconds a normal-state view waits before the posted runnable moves it to idle.
     */
    private static final long AUTO_HIDE_DELAY = 3000;

    public static final int STATE_NORMAL = 4097;
    private static final int STATE_EXPANDED = 4098;
    private static final int STATE_IDLE = 4101;

    private static final int MOVE_DIRECTION_UNLIMITED = 0;
    private static final int MOVE_DIRECTION_LEFT = 1;
    private static final int MOVE_DIRECTION_RIGHT = 2;

    private CardView card;
    private ImageView avatarView;
    private View avatarPlaceholder;
    private RecTextView timerText;
    private View expandedView;
    private View extraView;
    private View idleView;
    private MoveEventListener moveListener;
    protected int pressedOffset;
    private int avatarPadding;
    protected ValueAnimator animator;
    protected final Rect screenBounds;
    protected View.OnClickListener clickListener;
    private int state;

    /**
     * Checks the state again when it fires, so it only idles a view that is still in normal;
     * setState also removes any pending post on every state change.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_NORMAL) {
                setState(STATE_IDLE);
            }
        }
    };
    private ObjectAnimator pulseAnimator;

    public FloatingControlView(Context context) {
        super(context);
        this.setId(R.id.view_control);
        screenBounds = new Rect();
        initViews();
        // Fades the timer text between 20% and full opacity, 800 ms each way, reversing forever
        // until setPaused(false) cancels it; it needs timerText, so it is built after initViews.
        pulseAnimator = ObjectAnimator.ofFloat(timerText, View.ALPHA, 0.2f, 1f);
        pulseAnimator.setDuration(800);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
    }

    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_capture_controls, this, false);
        idleView=v.findViewById(R.id.imageView_timer);
        card = v.findViewById(R.id.card_avatar);
        avatarPlaceholder = v.findViewById(R.id.ll_avatar);
        avatarView = v.findViewById(R.id.img_avatar);
        timerText = v.findViewById(R.id.tv_timer);
        expandedView=v.findViewById(R.id.layout_bar);
        extraView=v.findViewById(R.id.screenshot_timer);
        // Card content padding used only in the expanded state; 2 dp is converted to pixels once
        // here.
        avatarPadding = DeviceUtils.dpToPx(2);
        this.addView(v);
    }

    /**
     * Picks a resting x from moveDirection, clamps y into screenBounds and animates there over 450
     * ms, scheduling the auto-hide timer only once the view has stopped. For the unlimited case
     * the nearer side wins: with width 1080 and a view 120 wide the midpoint is 480, so x 400 goes
     * left and x 500 goes right. It finishes by clearing the base class's drag-tracking fields.
     */
    private void snapToEdge() {
        ValueAnimator animator;
        int endX = layoutParams.x;
        int endY = Math.min(Math.max(screenBounds.top, layoutParams.y), screenBounds.bottom);
        switch (moveDirection) {
            case MOVE_DIRECTION_UNLIMITED:
                if (layoutParams.x <= (displayMetrics.widthPixels - getWidth()) / 2) {
                    endX = screenBounds.left;
                } else {
                    endX = screenBounds.right;
                }
                break;
            case MOVE_DIRECTION_LEFT:
                endX = screenBounds.left;
                break;
            case MOVE_DIRECTION_RIGHT:
                endX = screenBounds.right;
                break;
        }
        // When the view already rests at the target no animator is made and the timer is scheduled
        // at once.
        if (layoutParams.x != endX || layoutParams.y != endY) {
            final int startX = layoutParams.x;
            final float dx = endX - startX;
            final int startY = layoutParams.y;
            final float dy = endY - startY;
            // One 0..1 animator drives both axes. It is kept in this.animator so a new touch can
            // cancel it through stopAnimation.
            animator = ValueAnimator.ofFloat(0, 1f);
            this.animator = animator;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    // Both axes move by the same fraction, so the path is a straight line, and at
                    // fraction 1 the view lands exactly on endX and endY.
                    layoutParams.x = startX + (int) (dx * fraction);
                    layoutParams.y = startY + (int) (fraction * dy);
                    windowManager.updateViewLayout(FloatingControlView.this, layoutParams);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    scheduleAutoHide();
                }
            });
            animator.setDuration(450);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        } else {
            scheduleAutoHide();
        }
        touchOffsetX = 0;
        touchOffsetY = 0;
        downRawX = 0;
        downRawY = 0;
        dragging = false;
    }

    /**
     * Keeps y at least pressedOffset inside the top and bottom of screenBounds, then calls
     * dispatchClick. In the animated form the click is sent from onAnimationEnd after the 100 ms
     * move, so a touch-down that cancels the move through stopAnimation also drops that click.
     */
    public void clampVertical(boolean animation) {
        int currentY = layoutParams.y;
        int endY = currentY;
        if (currentY < screenBounds.top + pressedOffset) {
            endY = screenBounds.top + pressedOffset;
        } else if (currentY > screenBounds.bottom - pressedOffset) {
            endY = screenBounds.bottom - pressedOffset;
        }
        if (endY != currentY) {
            if (animation) {
                this.animator = ValueAnimator.ofInt(currentY, endY);
                this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.y = (int) animation.getAnimatedValue();
                        windowManager.updateViewLayout(FloatingControlView.this, layoutParams);
                    }
                });
                this.animator.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        dispatchClick();
                    }
                });
                this.animator.setDuration(100);
                this.animator.setInterpolator(new LinearInterpolator());
                this.animator.start();
                return;
            } else {
                layoutParams.y = endY;
                windowManager.updateViewLayout(FloatingControlView.this, layoutParams);
            }
        }
        // Reached when y was already inside the margins or was set without animation.
        dispatchClick();
    }

    /**
     * Delivers a click to the listener stored by setOnClickListener first, then calls performClick
     * on every direct child.
     */
    public void dispatchClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).performClick();
        }
    }

    /**
     * Only posts in the normal state; any later setState removes the post, so leaving normal stops
     * the timer.
     */
    public void scheduleAutoHide() {
        if (state == STATE_NORMAL) {
            postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    public void setTimeText(long time) {
        this.timerText.setText(BitmapUtils.formatDuration(time,false));
    }

    @Override
    public void stopAnimation() {
        // Listeners are removed before cancel because ValueAnimator.cancel still reports the
        // animation's end; keeping them would schedule auto-hide or send a click for a move the
        // user interrupted.
        if (this.animator != null && this.animator.isStarted()) {
            this.animator.removeAllListeners();
            this.animator.removeAllUpdateListeners();
            this.animator.cancel();
            this.animator = null;
        }
    }

    @Override public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // A new press stops any snap or clamp, so the drag starts from where the view is now.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stopAnimation();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override protected void onDragStart() {
        if (moveListener != null) {
            moveListener.onMove();
        }
        // Leaves idle or expanded and removes any pending auto-hide post; the timer starts again
        // after the snap that ends the drag.
        setState(STATE_NORMAL);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override protected void onDragEnd() {
        snapToEdge();
    }

    @Override protected void onTap() {
        setState(STATE_EXPANDED);
    }

    /**
     * Sets layoutX to 0 and layoutY to the vertical centre below topInset, then enters normal and
     * starts the idle timer. For example heightPixels 2000, topInset 80 and a measured height of
     * 120 give (1920 / 2) - 60 = 900.
     */
    @Override public boolean onPreDraw() {
        int height = getMeasuredHeight();
        layoutX = 0;
        layoutY = (displayMetrics.heightPixels - topInset) / 2 - height / 2;
        setState(STATE_NORMAL);
        scheduleAutoHide();
        return super.onPreDraw();
    }

    /**
     * Re-reads the display metrics and rebuilds both rectangles. screenBounds is the range a
     * top-left corner may take while the whole view stays on screen. For example, with width 1080,
     * view 120 and navOffsetRight 0, the right bound is 960.
     */
    @Override
    public void adjustToScreen(boolean reset) {
        int oldHeight = displayMetrics.heightPixels;
        int oldWidth = displayMetrics.widthPixels;
        int oldScreenWidth = screenBounds.width();
        int oldScreenHeight = screenBounds.height();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // boundsRect reaches one view width past each side, twice the view height above and one
        // view height below, widened further by the navigation offsets.
        boundsRect.set(-w, -h * 2, width + w + navOffsetRight, height + h + navOffsetBottom);
        screenBounds.set(0, 0, width - w + navOffsetRight, height - topInset - h + navOffsetBottom);
        // Positions are recomputed only on request or when the display size changed, so repeated
        // calls on the same display leave a dragged view where it is.
        if (reset || (oldWidth != width || oldHeight != height)) {
            switch (moveDirection) {
                case MOVE_DIRECTION_UNLIMITED:
                    if (layoutParams.x > (width - w) / 2) {
                        layoutParams.x = screenBounds.right;
                    } else {
                        layoutParams.x = screenBounds.left;
                    }
                    break;
                case MOVE_DIRECTION_LEFT:
                    layoutParams.x = screenBounds.left;
                    break;
                case MOVE_DIRECTION_RIGHT:
                    layoutParams.x = screenBounds.right;
                    break;
                // Reached for any other moveDirection value: x is scaled by the ratio of new to
                // old screenBounds width, rounded and clamped into range.
                default:
                    // keep the relative horizontal position on the resized screen
                    int offsetX = (int) ((layoutParams.x * screenBounds.width()) / (float) oldScreenWidth + 0.5f);
                    layoutParams.x = Math.min(Math.max(screenBounds.left, offsetX), screenBounds.right);
                    break;
            }
            // y keeps its relative height the same way; for example y 600 with bounds heights 1800
            // before and 900 after gives 300.
            int offsetY = (int) ((layoutParams.y * screenBounds.height()) / (float) oldScreenHeight + 0.5f);
            layoutParams.y = Math.min(Math.max(screenBounds.top, offsetY), screenBounds.bottom);
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A bitmap replaces the placeholder; null hides the image view and leaves the placeholder as
     * it was.
     */
    public void setAvatarView(Bitmap bitmap) {
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
            avatarPlaceholder.setVisibility(GONE);
        }else {
            avatarView.setVisibility(GONE);
        }
    }

    public void setMoveEventListener(MoveEventListener listener) {
        moveListener = listener;
    }

    /**
     * Replaces View's own listener handling: the listener is kept only in clickListener and
     * invoked from dispatchClick.
     */
    @Override public void setOnClickListener(@Nullable OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * cancel leaves the alpha wherever the pulse was, so it is reset to fully opaque.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            pulseAnimator.start();
        } else {
            pulseAnimator.cancel();
            timerText.setAlpha(1f);
        }
    }

    public void setPressedOffset(int offset) {
        pressedOffset = offset;
    }

    /**
     * The two top-level views switch on idle versus not idle before the per-state changes. The
     * auto-hide post is removed first, so a pending timer cannot idle the view after the switch.
     * The expanded branch calls clampVertical, so entering it also sends a click.
     */
    public void setState(int state) {
        boolean idle = state == STATE_IDLE;
        expandedView.setVisibility(idle?View.VISIBLE:View.INVISIBLE);
        idleView.setVisibility(idle?View.INVISIBLE:View.VISIBLE);
        removeCallbacks(autoHideRunnable);
        this.state = state;
        switch (state) {
            case STATE_NORMAL:
                avatarView.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.INVISIBLE);
                card.setContentPadding(0, 0, 0, 0);
                break;
            case STATE_EXPANDED:
                avatarView.setVisibility(View.INVISIBLE);
                timerText.setVisibility(View.VISIBLE);
                card.setContentPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
                clampVertical(true);
                break;
            case STATE_IDLE:
                // In idle the expandedView is turned 180 degrees when the view sits on the right
                // half of the screen, using the same midpoint test as snapToEdge.
                boolean isRight = (layoutParams.x > (displayMetrics.widthPixels - getWidth()) / 2);
                expandedView.setRotation(isRight ? 180 : 0);
                break;
        }
    }

    @Override public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Told on every drag start, before the state resets to normal.
     */
    public interface MoveEventListener {
        void onMove();
    }
}

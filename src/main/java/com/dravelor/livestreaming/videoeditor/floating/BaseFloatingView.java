/*
 * Hosts a draggable overlay view in its own WindowManager window and moves it by rewriting the
 * window's layout x and y. Touches become a target position. AnimHandler is a Handler bound to the
 * view through a weak reference; it re-posts itself about every 17 ms to ease the window from its
 * start point toward that target, or toward an animateTo point, over 300 ms. Status and navigation
 * bar sizes read in the constructor feed topInset and the nav offsets, which applyInsets updates
 * before asking the subclass to re-fit through adjustToScreen. The first pre-draw pass places the
 * window and only then enables dragging.
 */
package com.dravelor.livestreaming.videoeditor.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.overlay.ScreenEdge;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.lang.ref.WeakReference;

public abstract class BaseFloatingView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Integer.MIN_VALUE means unset; onPreDraw resolves these once and then copies them into
     * layoutParams.
     */
    protected int layoutX = Integer.MIN_VALUE;
    protected int layoutY = Integer.MIN_VALUE;

    protected final WindowManager.LayoutParams layoutParams;
    protected final WindowManager windowManager;

    protected final DisplayMetrics displayMetrics;

    /**
     * True for large and extra-large screen layouts; it decides whether a landscape nav bar is
     * measured by its landscape height and counted at the bottom instead of on the right.
     */
    protected final boolean largeScreen;

    protected final int navigationBarWidth;
    protected final int navigationBarHeight;
    protected final int statusBarHeight;
    protected int navOffsetBottom;
    protected int navOffsetRight;
    protected int topInset;

    /**
     * Clamp region for the settle state: in state 0 the target x is held within left..right and y
     * within top..bottom. It starts as an empty Rect.
     */
    protected final Rect boundsRect;
    protected long downTime;
    protected final AnimHandler animHandler;
    protected boolean dragging;
    protected float downRawY;
    protected float downRawX;
    protected float rawY;
    protected float rawX;
    protected float touchOffsetY;
    protected boolean draggable;
    protected float touchOffsetX;
    /**
     * 1 pins getDirection to the left edge and 2 to the right; any other value lets it choose by
     * position.
     */
    protected int moveDirection;
    protected View.OnTouchListener touchListener;
    private boolean attached = false;

    public BaseFloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.type = DeviceUtils.getOverlayWindowType();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        animHandler = new AnimHandler(this);
        moveDirection = 0;

        Resources res = context.getResources();
        largeScreen = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boundsRect = new Rect();
        // topInset starts equal to the status bar height; applyInsets may later set it to 0.
        statusBarHeight = topInset = getSystemDimen(res, "status_bar_height");
        final boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Navigation bar sizes are read only when the device has neither a permanent menu key nor
        // a back key; otherwise both stay 0, so the nav offsets also stay 0.
        if (!hasMenuKey && !hasBackKey) {
            navigationBarHeight = getSystemDimen(res, "navigation_bar_height");
            navigationBarWidth = getSystemDimen(res, largeScreen ? "navigation_bar_height_landscape" : "navigation_bar_width");
        } else {
            navigationBarHeight = 0;
            navigationBarWidth = 0;
        }
        // The first pre-draw pass, once the view is measured, runs onPreDraw to place the window.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public static int getSystemDimen(Resources res, String name) {
        // Looks up a framework dimen by name; an identifier of 0 (not found) gives 0 px instead of
        // throwing.
        int resId = res.getIdentifier(name, "dimen", "android");
        return resId > 0 ? res.getDimensionPixelSize(resId) : 0;
    }

    /**
     * If the nav bar is not hidden, both offsets are 0. In portrait, the bottom offset gets the
     * bar height. Otherwise the bar width goes to the bottom on a large screen, else to the right.
     */
    private void updateNavigationMargins(boolean navBarHidden, boolean portrait) {
        if (!navBarHidden) {
            navOffsetBottom = 0;
        } else {
            if (!portrait) {
                if (largeScreen) {
                    navOffsetBottom = navigationBarWidth;
                    navOffsetRight = 0;
                } else {
                    navOffsetBottom = 0;
                    navOffsetRight = navigationBarWidth;
                }
                return;
            }
            navOffsetBottom = navigationBarHeight;
        }
        navOffsetRight = 0;
    }

    public abstract void adjustToScreen(boolean reset);

    protected boolean shouldPassTouch(MotionEvent event) {
        return false;
    }

    public abstract int getState();

    protected abstract void onTap();

    public abstract void stopAnimation();

    public void applyInsets(boolean statusBarHidden, boolean navBarHidden, boolean portrait) {
        // With the status bar hidden, it is not subtracted from y positions.
        topInset = statusBarHidden ? 0 : statusBarHeight;
        // Offsets are updated before adjustToScreen so the subclass re-fits with the new insets.
        updateNavigationMargins(navBarHidden, portrait);
        adjustToScreen(true);
    }

    public void remove() {
        if (attached) {
            try {
                // Exceptions from the window manager are swallowed and the flag is cleared
                // regardless, so a later show() re-adds the view.
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
            }
            attached = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Subclasses can route chosen events to normal child dispatch; every other event is
        // consumed here and never reaches children.
        if (shouldPassTouch(ev)) {
            return super.dispatchTouchEvent(ev);
        }

        // Hidden or not-yet-draggable views still return true, swallowing the gesture without
        // moving; draggable becomes true only in onPreDraw.
        if (getVisibility() != View.VISIBLE) {
            return true;
        }

        if (!draggable) {
            return true;
        }

        rawX = ev.getRawX();
        rawY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = rawX;
                downRawY = rawY;
                // The grab point inside the view is kept so the window follows the finger at that
                // point instead of jumping its corner under it.
                touchOffsetX = ev.getX();
                touchOffsetY = ev.getY();
                dragging = false;
                animHandler.setTargetPosition(getXByTouch(), getYByTouch());
                // message 1 drives the position animation loop
                animHandler.removeMessages(1);
                // Removing first keeps a single frame chain running; this first message carries
                // arg1 1 so handleMessage records a fresh start position.
                animHandler.startAnimation(1);
                downTime = ev.getDownTime();
                break;

            case MotionEvent.ACTION_MOVE:
                // Events from a gesture other than the one whose down time was recorded are
                // consumed and ignored.
                if (downTime != ev.getDownTime()) {
                    return true;
                }
                // Drag slop of 8 dp: at density 2.0 the finger must move 16 px on an axis before a
                // drag starts; smaller moves are consumed and leave the touch a tap.
                float moveSlop = displayMetrics.density * 8.0F;
                if (!dragging && Math.abs(rawX - downRawX) < moveSlop && Math.abs(rawY - downRawY) < moveSlop) {
                    return true;
                }
                if (!dragging) {
                    onDragStart();
                }
                dragging = true;
                // During a drag the running loop keeps easing toward the latest finger position.
                animHandler.setTargetPosition(getXByTouch(), getYByTouch());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downTime != ev.getDownTime()) {
                    return true;
                }

                // Stopping the loop on release leaves the window where the last frame put it; a
                // release that never crossed the slop counts as a tap.
                animHandler.removeMessages(1);
                if (!dragging) {
                    onTap();
                } else {
                    onDragEnd();
                }
                dragging = false;
                break;
        }

        // The external listener sees only events that passed the filters above, after internal
        // handling.
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return true;
    }

    protected int getXByTouch() {
        return (int) (rawX - touchOffsetX);
    }

    protected int getYByTouch() {
        // Window y is measured below the top inset: rawY 500, grab offset 20 and topInset 60 give
        // y 420.
        return (int) (rawY - touchOffsetY - topInset);
    }

    protected void onDragEnd() {

    }

    /**
     * Reports where the last touch would place the view rather than layoutParams, so it follows
     * the finger rather than the animated window.
     */
    public void getBoundsOnScreen(Rect outRect) {
        int x = getXByTouch();
        int y = getYByTouch();
        outRect.set(x, y, x + getWidth(), y + getHeight());
    }

    public boolean isAttached() {
        return attached;
    }

    public void hide() {
        // State 2 makes handleMessage return without re-posting, and GONE also drops pending
        // frames through setVisibility.
        animHandler.setAnimState(2);
        setVisibility(GONE);
    }

    protected void onDragStart() {

    }

    public int getAnimState() {
        return animHandler.getAnimState();
    }

    public void animateTo(int x, int y) {
        // State 1 eases the view's centre toward (x, y); this only changes handler state, so the
        // window moves only while the frame chain is running.
        animHandler.setAnimState(1);
        animHandler.setTouchPosition(x, y);
    }

    public int getCenterX() {
        return layoutParams.x + getWidth() / 2;
    }

    public int getCenterY() {
        return layoutParams.y + getHeight() / 2;
    }

    public void settle() {
        // Back in state 0, the loop heads for the last touch position clamped to boundsRect.
        animHandler.setAnimState(0);
        animHandler.setTargetPosition(getXByTouch(), getYByTouch());
    }

    public ScreenEdge getDirection() {
        if (moveDirection == 1) {
            return ScreenEdge.LEFT_EDGE;
        }
        if (moveDirection == 2) {
            return ScreenEdge.RIGHT_EDGE;
        }
        // With no forced direction, the side is chosen by comparing the left edge with half the
        // free width: screen 1080 and view 200 give 440, so x 500 is the right edge.
        return layoutParams.x > (displayMetrics.widthPixels - getWidth()) / 2 ? ScreenEdge.RIGHT_EDGE : ScreenEdge.LEFT_EDGE;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public void show() {
        if (attached) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
            }
        } else {
            try {
                // A failed add leaves attached false, so remove() will not try to remove the view.
                windowManager.addView(this, layoutParams);
                attached = true;
            } catch (Exception e) {
                attached = false;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The reset flag is false here; applyInsets passes true.
        adjustToScreen(false);
    }

    @Override
    public boolean onPreDraw() {
        // Removed at once so the default placement runs only before the first draw.
        getViewTreeObserver().removeOnPreDrawListener(this);
        // unset or marker values fall back to a default position
        if (layoutX == Integer.MIN_VALUE || layoutX == 2134406743) {
            layoutX = 0;
        }
        if (layoutY == Integer.MIN_VALUE) {
            // Unset y puts the view at the bottom: height 1920, topInset 60 and measured height
            // 200 give 1660; the second marker halves that to 830 to centre it.
            layoutY = displayMetrics.heightPixels - topInset - getMeasuredHeight();
        } else if (layoutY == 2134406744) {
            layoutY = (displayMetrics.heightPixels - topInset - getMeasuredHeight()) / 2;
        }
        layoutParams.x = layoutX;
        layoutParams.y = layoutY;
        // Dragging becomes possible only after the window has a real position.
        draggable = true;
        refreshLayout();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final boolean sizeChanged = w != oldw || h != oldh;
        // Passes reset true only when the width or height actually changed.
        adjustToScreen(sizeChanged);
    }

    public void refreshLayout() {
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
        }
    }

    public void updateLayoutParams(WindowManager.LayoutParams params) {
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
        }
    }

    protected void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setMoveDirection(int moveDirection) {
        this.moveDirection = moveDirection;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility != VISIBLE) {
            cancelLongPress();
            // Any non-visible state stops the frame chain and any pending long press.
            animHandler.removeMessages(1);
        }
        super.setVisibility(visibility);
    }

    static class AnimHandler extends Handler {

        private float touchX;
        private float touchY;
        private float startX;
        private float startY;
        /**
         * Weak so queued frames do not keep a detached view alive; once the reference is cleared,
         * the chain stops.
         */
        private final WeakReference<BaseFloatingView> viewRef;
        private boolean needsTimeReset;
        private int animState;
        private float targetY;
        private long startTime;
        private float targetX;

        AnimHandler(BaseFloatingView view) {
            viewRef = new WeakReference<>(view);
            animState = 0;
        }

        // overshooting ease curve: sine rise up to 0.4, then a parabola settling at 1
        private static float interpolate(float x) {
            // Worked points: 0 gives 0, and 0.4 gives about 1.098 from both branches, so the curve
            // is continuous; it dips to about 0.977 near 0.82 and ends at exactly 1 at 1.0.
            double y;
            if (x <= 0.4) {
                y = 0.55 * Math.sin(x * 8.0564 - Math.PI / 2) + 0.55;
            } else {
                y = 4.0 * Math.pow(x * 0.417 - 0.341, 2.0);
                y -= 4.0 * Math.pow(0.417 - 0.341, 2.0);
                y += 1.0;
            }
            return (float) y;
        }

        private static Message createMessage(int state, int transitionFlag) {
            Message message = Message.obtain();
            message.what = state;
            message.arg1 = transitionFlag;
            return message;
        }

        int getAnimState() {
            return animState;
        }

        void startAnimation(int state) {
            sendMessage(createMessage(state, 1));
        }

        void setAnimState(int state) {
            if (animState != state) {
                // Only a real change of state restarts the timing, so repeated animateTo calls
                // retarget without restarting the 300 ms curve.
                needsTimeReset = true;
            }
            animState = state;
        }

        void setTouchPosition(float x, float y) {
            touchX = x;
            touchY = y;
        }

        void setTargetPosition(float x, float y) {
            targetX = x;
            targetY = y;
        }

        @Override
        public void handleMessage(Message msg) {
            BaseFloatingView view = viewRef.get();
            if (view == null) {
                removeMessages(1);
            } else {
                // msg.what is only carried into the next message; the branch below reads the
                // animState field.
                final int animState = msg.what;
                final int transitionState = msg.arg1;
                final WindowManager.LayoutParams params = view.layoutParams;
                // arg1 == 1 marks the first frame of an animation
                if (needsTimeReset || transitionState == 1) {
                    // A state change starts the clock now; a first frame without a state change
                    // sets startTime to 0, so progress is already 1 and the window goes straight
                    // to its target.
                    startTime = needsTimeReset ? SystemClock.uptimeMillis() : 0;
                    startX = params.x;
                    startY = params.y;
                    needsTimeReset = false;
                }
                // Progress over 300 ms, capped at 1: 150 ms after the start it is 0.5, which the
                // curve maps to about 1.05, slightly past the target.
                final float transitionProgress = Math.min((SystemClock.uptimeMillis() - startTime) / 300.0F, 1.0f);
                if (this.animState == 1) {
                    // Centres the view on the touch point by subtracting half its size.
                    float x = touchX - view.getWidth() / 2;
                    float y = touchY - view.getHeight() / 2;
                    x = startX + (x - startX) * interpolate(transitionProgress);
                    y = startY + (y - startY) * interpolate(transitionProgress);
                    params.x = (int) x;
                    params.y = (int) y;
                } else if (this.animState == 0) {
                    Rect bounds = view.boundsRect;
                    // The target is cast to int and clamped into boundsRect before easing.
                    float x = Math.min(Math.max(bounds.left, (int) targetX), bounds.right);
                    float y = Math.min(Math.max(bounds.top, (int) targetY), bounds.bottom);
                    x = startX + (x - startX) * interpolate(transitionProgress);
                    y = startY + (y - startY) * interpolate(transitionProgress);
                    params.x = (int) x;
                    params.y = (int) y;
                } else {
                    // Any other state ends the chain without updating the window or posting again.
                    return;
                }
                view.updateLayoutParams(params);
                // The next frame follows about 17 ms later with arg1 2, so the start position is
                // not reset.
                sendMessageAtTime(createMessage(animState, 2), SystemClock.uptimeMillis() + 17);
            }
        }
    }
}

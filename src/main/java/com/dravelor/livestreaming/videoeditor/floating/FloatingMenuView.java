/*
 * Shows a fan of round action buttons in an overlay window that opens from the left or right
 * screen edge and closes again on request or after a timeout. setState picks an action list for a
 * numeric state, rebuildItems inflates one tagged child per action into an inner container, and
 * layoutItems spreads those children along an arc centred on the edge. expand moves the window
 * beside the given y, makes it touchable, animates the container in and schedules
 * autoCollapseTask; collapse reverses this and parks the window at screenRect.right. The view must
 * already be added through windowManager, because expand, collapse and updateLayoutBounds all call
 * updateViewLayout on it. Menu clicks and finished collapses are reported to the CameraCallback
 * given to setMenuListener.
 */
package com.dravelor.livestreaming.videoeditor.floating;

import android.annotation.SuppressLint;
import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.overlay.ScreenEdge;
import com.dravelor.livestreaming.videoeditor.callback.CameraCallback;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.util.ArrayList;

/**
 * Root of the overlay window; it holds one fixed-size container whose children are the menu items,
 * so all item geometry is relative to that width by height box.
 */
@SuppressLint("ViewConstructor")
public class FloatingMenuView extends FrameLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {


    /**
     * Set true at the start of expand, but false only once a collapse has finished, which for an
     * animated collapse is at the end of the animation.
     */
    private boolean expanded = false;
    private Context context;
    protected final WindowManager windowManager;
    protected final DisplayMetrics displayMetrics;
    protected final int statusBarHeight;
    /**
     * Either statusBarHeight or 0, chosen by setStatusBarHidden; it is subtracted from the screen
     * height when the bounds are computed.
     */
    protected int statusBarOffset;
    /**
     * Range of window top-left positions that keep the whole view on screen above the status bar
     * offset; expand uses its right side to pin the window to the right edge.
     */
    protected final Rect movableBounds;
    protected final Rect screenRect;
    protected final WindowManager.LayoutParams windowLayoutParams;
    private final ArrayList<MenuAction> items;
    private ScreenEdge edge;
    private CameraCallback menuListener;
    private final int menuSize, radius, width, height, edgeMargin;
    private final FrameLayout container;
    /**
     * Posted 6000 ms after each expand and cancelled by collapse, onClick and detachment, so an
     * untouched menu closes by itself.
     */
    private final Runnable autoCollapseTask = new Runnable() {
        @Override
        public void run() {
            if (expanded) {
                collapse(true);
            }
        }
    };
    private AnimationDrawable homeAnimation;

    public FloatingMenuView(@NonNull Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        statusBarHeight = BaseFloatingView.getSystemDimen(getResources(), "status_bar_height");
        statusBarOffset = statusBarHeight;
        movableBounds = new Rect();
        screenRect = new Rect();
        windowLayoutParams = new WindowManager.LayoutParams();
        initWindowParams();
        items = new ArrayList<MenuAction>();
        edge = ScreenEdge.LEFT_EDGE;
        this.context = context;
        // Sizes are given in dp and converted with +0.5 rounding; at density 2.0 this gives
        // menuSize 80, radius 136, width 200, height 340 and edgeMargin 24 pixels.
        menuSize = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
        radius = (int) (68 * context.getResources().getDisplayMetrics().density + 0.5f);
        width = (int) (100 * context.getResources().getDisplayMetrics().density + 0.5f);
        height = (int) (170 * context.getResources().getDisplayMetrics().density + 0.5f);
        edgeMargin = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
        Logger.log("mWidth = " + width + ", mHeight = " + height + ", mRadius = " + radius + ", mMenuSize = " + menuSize);
        container = new FrameLayout(context);
        // Animates children being added and removed when setState swaps the item set.
        container.setLayoutTransition(new LayoutTransition());
        addView(container, new FrameLayout.LayoutParams(width,
                height));
        // Fills the container with the four-action set before the view is first shown.
        setState(8193);
        // The first pre-draw collapses the menu without animation, so the window starts hidden and
        // untouchable.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    private void cancelAnimation() {
        container.clearAnimation();
    }

    @SuppressLint("InflateParams")
    private View createItemView(MenuAction action) {
        // Inflating against this parent without attaching gives the item layout params taken from
        // its XML.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_item_floating_menu, this, false);
        layout.setTag(action);
        layout.setOnClickListener(this);
        ImageView view = layout.findViewById(R.id.ic_item);
        // GO_HOME keeps its drawable as an AnimationDrawable so that expand can start it and
        // collapse can stop it; every other action uses a static icon.
        if (action == MenuAction.GO_HOME) {
            homeAnimation = (AnimationDrawable) getResources().getDrawable(MenuAction.GO_HOME.iconId);
            view.setImageDrawable(homeAnimation);
        } else {
            view.setImageResource(action.iconId);
        }
        // An anchorId of 0 means no background is set on the item frame.
        if (action.anchorId != 0) {
            FrameLayout bgWave = layout.findViewById(R.id.vFrame);
            bgWave.setBackgroundResource(action.anchorId);
        }
        return layout;
    }

    /**
     * Maps a state code to its ordered action list; 8193 gives four actions, 8194, 8195 and 8196
     * each give their own set, and any other value gives an empty list, which empties the menu.
     */
    private ArrayList<MenuAction> getItemsForState(int state) {
        ArrayList<MenuAction> result = new ArrayList<>();
        switch (state) {
            case 8193:
                result.add(MenuAction.START_RECORDER);
                result.add(MenuAction.GO_HOME);
                result.add(MenuAction.SETTINGS);
                result.add(MenuAction.LIVE_STREAM);
                break;
            case 8194:
                result.add(MenuAction.PAUSE_RECORDER);
                result.add(MenuAction.STOP_RECORDER);
                result.add(MenuAction.SETTINGS);
                break;
            case 8195:
                result.add(MenuAction.RESUME_RECORDER);
                result.add(MenuAction.STOP_RECORDER);
                result.add(MenuAction.SETTINGS);
                break;
            case 8196:
                result.add(MenuAction.STOP_LIVE_STREAM);
                result.add(MenuAction.PAUSE_RESUME_LIVE_ACTION);
                result.add(MenuAction.COMMENT_LIVE_ACTION);
                result.add(MenuAction.TOOL_LIVE_ACTION);
                break;
        }
        return result;
    }

    /**
     * Angles are in degrees, with 0 pointing right and 90 pointing up; y is subtracted because
     * screen y grows downward, so radius 100 at angle 90 from (0, 200) gives (0, 100).
     */
    private Point getPointOnCircle(int x, int y, float angle, int radius) {
        Point p = new Point();
        double rad = Math.toRadians(angle);
        p.x = (int) (x + radius * Math.cos(rad));
        p.y = (int) (y - radius * Math.sin(rad));
        return p;
    }

    private void initWindowParams() {
        windowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowLayoutParams.type = DeviceUtils.getOverlayWindowType();
        // Starts untouchable, the same flags that buildFlags(false) produces, because the menu is
        // collapsed until expand is called.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowLayoutParams.format = PixelFormat.TRANSLUCENT;
        windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private void rebuildItems() {
        container.removeAllViews();
        // Cleared first so that a stale drawable from the previous item set is never started;
        // createItemView sets it again if GO_HOME is still present.
        homeAnimation = null;
        for (int i = 0; i < items.size(); i++) {
            MenuAction a = items.get(i);
            View view = createItemView(a);
            // These ViewGroup params are converted by the FrameLayout when the child is added,
            // which lets placeItem later cast them and set margins.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(menuSize,
                    menuSize);
            view.setTag(a);
            container.addView(view, params);
        }
    }

    private void animateToggle(boolean expanding, Runnable endAction) {
        container.clearAnimation();
        // The pivot sits on the item column at the open edge, so the container grows out of and
        // shrinks into that side.
        container.setPivotX(edge == ScreenEdge.LEFT_EDGE ? menuSize / 2 : width - menuSize / 2);
        container.setPivotY(height / 2.0f);
        container.setAlpha(expanding ? 0f : 1f);
        container.setScaleX(expanding ? 0f : 1f);
        container.setScaleY(expanding ? 0f : 1f);
        // endAction runs only when the scale and fade animation ends; collapse relies on this to
        // finish its state change after the menu has faded out.
        container.animate().withEndAction(endAction).alpha(expanding ? 1f : 0f).scaleX(expanding ? 1f : 0)
                .scaleY(expanding ? 1f : 0).setDuration(150)
                .start();
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // Each item also spins one full turn back to 0 over the same 150 ms.
            v.setRotation(360);
            v.animate().setDuration(150).rotation(0).start();
        }
    }

    private void placeItem(View view, Point position) {
        LayoutParams layoutParams = ((LayoutParams) view.getLayoutParams());
        // Margins place the item's centre on the given point rather than its corner.
        layoutParams.leftMargin = position.x - menuSize / 2;
        layoutParams.topMargin = position.y - menuSize / 2;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Items are spaced 44 degrees apart and centred on the horizontal direction facing into the
     * screen; with 4 items start is (180 - 132) / 2 = 24, so a left-edge menu uses angles 66, 22,
     * -22 and -66 and a right-edge menu uses 114, 158, 202 and 246.
     */
    private void layoutItems(int r) {
        // The arc centre is edgeMargin in from whichever side of the box touches the screen edge.
        int x = edge == ScreenEdge.LEFT_EDGE ? edgeMargin : width - edgeMargin;
        int y = height / 2;
        int offset = 44;
        float start = (180 - (container.getChildCount() - 1) * offset) / 2f;
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            float angle = 0;
            if (edge == ScreenEdge.LEFT_EDGE) {
                angle = 90 - i * offset - start;
            } else if (edge == ScreenEdge.RIGHT_EDGE) {
                angle = 90 + i * offset + start;
            }
            Point point = getPointOnCircle(x, y, angle, r);
            placeItem(item, point);
        }
    }

    /**
     * Finds the item whose tag equals the given action and returns its icon view, or null when no
     * current item has that action.
     */
    public ImageView getItemIcon(MenuAction menuAction) {
        if (container != null && container.getChildCount() > 0) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view != null && view.getTag() instanceof MenuAction && ((MenuAction) view.getTag()).equals(menuAction)) {
                    return view.findViewById(R.id.ic_item);
                }
            }
        }
        return null;
    }

    public int getRadiusLayout() {
        return radius;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return windowLayoutParams;
    }

    public int buildFlags(boolean expanded) {
        // When expanded the window takes touches on itself while letting touches outside it reach
        // the windows below; when collapsed it takes none.
        int flags = expanded ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        // FLAG_LAYOUT_NO_LIMITS lets the window sit partly or fully off screen, as collapse does
        // when it moves x to screenRect.right.
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return flags;
    }

    public void collapse(boolean animate) {
        removeCallbacks(autoCollapseTask);

        if (homeAnimation != null) {
            homeAnimation.stop();
        }


        try {
            // Moving the window to the right edge of the screen rectangle and making it
            // untouchable happens at once, even when the fade-out is animated.
            windowLayoutParams.x = screenRect.right;
            windowLayoutParams.flags = buildFlags(false);
            if (animate) {
                animateToggle(false, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            expanded = false;
                            // updateViewLayout throws IllegalArgumentException if the view is no
                            // longer attached to the window manager; that case is ignored here.
                            windowManager.updateViewLayout(FloatingMenuView.this, windowLayoutParams);
                            if (menuListener != null) {
                                menuListener.onMenuCollapsed();
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                });
            } else {
                expanded = false;
                cancelAnimation();
                // Without animation the container is just made transparent; its scale is left as
                // it was.
                container.setAlpha(0);
                windowManager.updateViewLayout(FloatingMenuView.this, windowLayoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setStatusBarHidden(boolean isStatusBarHidden) {
        // Forces a bounds update because the usable screen height changes even though the display
        // size does not.
        this.statusBarOffset = isStatusBarHidden ? 0 : statusBarHeight;
        updateLayoutBounds(true);
    }

    public void expand(int y, ScreenEdge edge) {
        expanded = true;
        this.edge = edge;
        // The left edge puts the window at x 0 and the right edge at the last x that keeps it
        // fully on screen.
        windowLayoutParams.x = edge == ScreenEdge.LEFT_EDGE ? 0 : movableBounds.right;

        // Centres the menu box vertically on the given y; for y 800 and height 340 the window top
        // is 630.
        windowLayoutParams.y = y - height / 2;
        windowLayoutParams.flags = buildFlags(true);
        cancelAnimation();
        // Items are repositioned for the new edge before the window moves and the expand animation
        // starts.
        layoutItems(radius);
        try {
            windowManager.updateViewLayout(FloatingMenuView.this, windowLayoutParams);
            animateToggle(true, null);
            // Any earlier timer is removed first so the 6 seconds always count from the latest
            // expand.
            removeCallbacks(autoCollapseTask);
            postDelayed(autoCollapseTask, 6000);
            if (homeAnimation != null) {
                homeAnimation.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A click only cancels the auto-collapse timer; closing the menu afterwards is left to the
        // listener.
        removeCallbacks(autoCollapseTask);
        if (v.getTag() instanceof MenuAction) {
            MenuAction tag = (MenuAction) v.getTag();
            if (menuListener != null) {
                menuListener.onMenuAction(tag);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(autoCollapseTask);
    }

    @Override
    public boolean onPreDraw() {
        // Removed at once so the forced collapse runs only before the first draw.
        getViewTreeObserver().removeOnPreDrawListener(this);
        collapse(false);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A real size change forces repositioning even if the display size is the same.
        updateLayoutBounds(w != oldW || h != oldH);
    }

    public void updateLayoutBounds(boolean forceUpdate) {
        // The old display and bounds sizes are kept so a new y can be scaled from the old range.
        int oldScreenHeight = displayMetrics.heightPixels;
        int oldScreenWidth = displayMetrics.widthPixels;
        int oldBoundW = movableBounds.width();
        int oldBoundH = movableBounds.height();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        movableBounds.set(0, 0, screenWidth - width, screenHeight
                - statusBarOffset - height);

        screenRect.set(0, 0, screenWidth, screenHeight - statusBarOffset);

        // Without force, nothing moves unless the display size itself has changed; the bounds
        // above are still refreshed.
        if (!forceUpdate && oldScreenWidth == screenWidth
                && oldScreenHeight == screenHeight) {
            return;
        }

        // A window whose position DeviceUtils.isInRect reports as inside the new bounds stays
        // where it is.
        if (DeviceUtils.isInRect(movableBounds, windowLayoutParams.x,
                windowLayoutParams.y, 0)) {
            return;
        }

        // Only an expanded menu is moved; a collapsed one stays parked until the next expand or
        // collapse sets its position.
        if (expanded) {
            if (edge == ScreenEdge.LEFT_EDGE) {
                windowLayoutParams.x = movableBounds.left;
            } else if (edge == ScreenEdge.RIGHT_EDGE) {
                windowLayoutParams.x = movableBounds.right;
            } else {
                int tmpW = movableBounds.width();
                // For an edge other than left or right, x is scaled by the change in bounds width,
                // rounded and clamped into the bounds.
                int tmpX = (int) ((float) (windowLayoutParams.x * tmpW) / oldBoundW + 0.5f);
                windowLayoutParams.x = Math.min(Math.max(movableBounds.left, tmpX), movableBounds.right);
            }
            int tmpH = movableBounds.height();
            // y keeps its relative place; y 500 with old bounds height 1000 and new height 600
            // becomes 300, then is clamped into the bounds.
            int tmpY = (int) ((float) (windowLayoutParams.y * tmpH) / oldBoundH + 0.5f);
            windowLayoutParams.y = Math.min(Math.max(movableBounds.top, tmpY), movableBounds.bottom);
            windowManager.updateViewLayout(this, windowLayoutParams);
        }
    }

    public void setMenuListener(CameraCallback menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Replaces the items and lays them out on the current edge; this does not expand, collapse or
     * move the window.
     */
    public void setState(int state) {
        items.clear();
        items.addAll(getItemsForState(state));
        rebuildItems();
        layoutItems(radius);
    }
}

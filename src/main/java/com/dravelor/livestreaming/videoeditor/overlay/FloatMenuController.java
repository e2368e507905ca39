/*
 * Manages a group of floating bubble windows and the shared overlays that serve them: a menu, a
 * dim backdrop, a shadow, a trash target and a camera window, all placed through WindowManager.
 * Every button factory ends in addBubble, where the first bubble attaches the shared windows, and
 * removeBubble takes them down again once the list empties. Touches on any bubble pass through
 * onTouch, which makes that bubble active, tests it against the trash and forwards the event to
 * the trash view. The trash view's animation callbacks then lock dragging and may drop the active
 * bubble. Menu picks and the screenshot button go to the SessionCallback, while the camera window
 * is attached and removed on its own, tracked by cameraAttached.
 */
package com.dravelor.livestreaming.videoeditor.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.floating3.FloatMenuView;

import java.util.ArrayList;

/**
 * One object is the listener for its menu, dim and camera views and the click and touch listener
 * of every bubble, and it is passed to the shadow view's constructor, so all these callbacks land
 * in this class.
 */
public class FloatMenuController
        implements com.dravelor.livestreaming.videoeditor.callback.OnRegionChangeListener,
        View.OnTouchListener,
        com.dravelor.livestreaming.videoeditor.callback.OnProgressListener,
        View.OnClickListener,
        com.dravelor.livestreaming.videoeditor.callback.OnCloseListener,
        com.dravelor.livestreaming.videoeditor.callback.CameraCallback,
        com.dravelor.livestreaming.videoeditor.callback.OnConfirmListener {

    private final Context context;
    private final Resources resources;
    private final WindowManager windowManager;
    private final DisplayMetrics metrics;
    private final com.dravelor.livestreaming.videoeditor.callback.SessionCallback listener;
    /**
     * These are scratch rectangles that isOverTrash refills on each call; bubbleRect keeps the
     * active bubble's last measured screen bounds between events.
     */
    private final Rect bubbleRect;
    private final Rect trashRect;
    private final com.dravelor.livestreaming.videoeditor.overlay.view.bubble.ShadowView shadowView;
    private final com.dravelor.livestreaming.videoeditor.overlay.view.bubble.TrashView trashView;
    private final com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView menuView;
    private final com.dravelor.livestreaming.videoeditor.floating3.DimWindowView dimView;
    private final com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView cameraView;

    /**
     * Bubbles are kept in the order they were added; whether the list is empty decides when
     * addBubble attaches and removeBubble detaches the shared windows.
     */
    private final ArrayList<com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView> bubbles;
    /**
     * Holds the button from the latest addFocusButton call, or null once removeBubble drops a view
     * with its id; the id_menu click only opens the menu while this is set.
     */
    private FloatMenuView focusedButton;
    /**
     * Set only after a successful addView of the camera window and cleared after its removal,
     * which keeps both calls from running twice.
     */
    private boolean cameraAttached;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; onTouch ignores every other
     * action while it is false.
     */
    private boolean touching;
    /**
     * The bubble the current gesture applies to; onTouch replaces it with the touched view on each
     * event it handles, and it becomes null after a trash drop.
     */
    private com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView activeBubble;

    /**
     * Builds every shared overlay view once without attaching any of them; they reach the screen
     * only through addBubble or showCameraView.
     */
    public FloatMenuController(Context context,
                               com.dravelor.livestreaming.videoeditor.callback.SessionCallback listener) {
        this.context = context;
        this.resources = context.getResources();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.metrics = new DisplayMetrics();
        this.listener = listener;
        this.bubbleRect = new Rect();
        this.trashRect = new Rect();
        this.touching = false;
        this.bubbles = new ArrayList<>();
        this.shadowView = new com.dravelor.livestreaming.videoeditor.overlay.view.bubble.ShadowView(context, this);
        this.trashView = new com.dravelor.livestreaming.videoeditor.overlay.view.bubble.TrashView(context);
        this.menuView = new com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView(context);
        this.menuView.setMenuListener(this);
        this.dimView = new com.dravelor.livestreaming.videoeditor.floating3.DimWindowView(context);
        this.dimView.setBackgroundListener(this);
        this.cameraView = new com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView(context);
        this.cameraView.setId(R.id.camera_float_view);
        this.cameraView.setListener(this);
        this.cameraAttached = false;
    }

    /**
     * The window order differs for the first bubble: dim and menu go before it, shadow after it,
     * and it becomes the active bubble. For later bubbles the trash window is removed and added
     * again, so in both cases the trash is the last window added. The trash listener is set again
     * on every call.
     */
    private void addBubble(com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bubble) {
        boolean noBubbles = bubbles.isEmpty();
        bubbles.add(bubble);
        this.trashView.setTrashViewListener(this);
        if (noBubbles) {
            windowManager.addView(dimView, dimView.getWindowLayoutParams());
            windowManager.addView(menuView, menuView.getWindowLayoutParams());
        }
        windowManager.addView(bubble, bubble.getWindowLayoutParams());
        if (noBubbles) {
            windowManager.addView(shadowView, shadowView.getWindowLayoutParams());
            setActiveBubble(bubble);
        } else {
            windowManager.removeViewImmediate(trashView);
        }
        windowManager.addView(trashView, trashView.getWindowLayoutParams());
    }

    /**
     * Menu and dim are closed together with the same animation flag.
     */
    private void closeMenu(boolean animate) {
        menuView.collapse(animate);
        dimView.hideDim(animate);
    }

    /**
     * Precondition: activeBubble is non-null whenever trash is visible. The trash bounds go into
     * trashRect and the active bubble's screen bounds into bubbleRect. onTouch later reads
     * bubbleRect as the bubble's position.
     */
    private boolean isOverTrash() {
        if (!trashView.isVisible()) {
            return false;
        }
        trashView.getTrashBounds(trashRect);
        activeBubble.getBoundsOnScreen(bubbleRect);
        return Rect.intersects(trashRect, bubbleRect);
    }

    /**
     * Any exception from removeViewImmediate, such as for a view that is not attached, is dropped,
     * so teardown can go over every overlay whether or not it is showing.
     */
    private void removeViewSafely(View view) {
        try {
            windowManager.removeViewImmediate(view);
        } catch (Exception e) {
        }
    }

    private void setActiveBubble(com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bubble) {
        activeBubble = bubble;
    }

    /**
     * The listener runs first. The menu and dim are then reset through both closeMenu(false) and
     * onMenuCollapsed.
     */
    @Override
    public void onMenuAction(MenuAction action) {
        if (listener != null) {
            listener.onMenuAction(action);
        }
        closeMenu(false);
        onMenuCollapsed();
    }

    /**
     * Only codes 2 and 3 lock dragging. Other values leave every bubble as it is.
     */
    @Override
    public void onTrashAnimationStarted(int animationCode) {
        if (animationCode == 2 || animationCode == 3) {
            int count = bubbles.size();
            for (int i = 0; i < count; i++) {
                bubbles.get(i).setDraggable(false);
            }
        }
    }

    /**
     * Whatever the code, the active bubble is removed first when its anim state is 2, then every
     * remaining bubble becomes draggable again, undoing onTrashAnimationStarted.
     */
    @Override
    public void onTrashAnimationEnded(int animationCode) {
        if (activeBubble.getAnimState() == 2) {
            removeBubble(activeBubble);
            activeBubble = null;
        }
        int count = bubbles.size();
        for (int i = 0; i < count; i++) {
            bubbles.get(i).setDraggable(true);
        }
    }

    /**
     * Unlike onMenuAction, this close is animated and leaves the focused button's state alone.
     */
    @Override
    public void onClose() {
        closeMenu(true);
    }

    /**
     * The dim is hidden without animation on every collapse, even when no focused button exists.
     */
    @Override
    public void onMenuCollapsed() {
        if (focusedButton != null && focusedButton.getState() == 4098) {
            focusedButton.changeState(4099, true);
        }
        dimView.hideDim(false);
    }

    /**
     * Confirming in the camera view takes the camera window down through hideCameraView, which
     * also sends the removal broadcast and notifies the listener.
     */
    @Override
    public void onConfirm() {
        hideCameraView();
    }

    /**
     * The status bar counts as hidden when the region starts at y 0.
     */
    @Override
    public void onRegionChanged(Rect bounds, int uiFlags) {
        boolean statusBarHidden = bounds.top == 0;
        boolean navBarHidden = false;

        // On API 15 and lower, the low-profile flag also marks the status bar hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && uiFlags != -1) {
            statusBarHidden = statusBarHidden || ((uiFlags & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // A uiFlags value of -1 carries no flags, so the nav bar is inferred from size. If either
        // dimension is larger than the display metrics, the bar counts as hidden. Example:
        // 1080x2340 bounds against 1080x2220 metrics differ by 120 in height, so navBarHidden is
        // true.
        if (uiFlags == -1) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            boolean widthMismatch = bounds.width() - metrics.widthPixels > 0;
            boolean heightMismatch = bounds.height() - metrics.heightPixels > 0;
            navBarHidden = widthMismatch || heightMismatch;
        } else {
            navBarHidden = (uiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Orientation comes from the current configuration, not from the bounds.
        boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The menu always gets the status bar state; only the active bubble, if there is one, gets
        // the insets.
        menuView.setStatusBarHidden(statusBarHidden);

        if (activeBubble != null) {
            activeBubble.applyInsets(statusBarHidden, navBarHidden, portrait);
        }
    }

    /**
     * The trash icon is resized to the active bubble's measured size; without an active bubble
     * nothing changes.
     */
    @Override
    public void onUpdateActionTrashIcon() {
        if (activeBubble != null) {
            trashView.updateSize(activeBubble.getMeasuredWidth(), activeBubble.getMeasuredHeight());
        }
    }

    /**
     * The cameraAttached guard makes repeated calls add the window once. The flag and the attach
     * broadcast come after addView, so if addView throws, the exception is printed, the flag stays
     * false and nothing is sent.
     */
    public void showCameraView() {
        try {
            if (!cameraAttached) {
                windowManager.addView(cameraView, cameraView.getWindowLayoutParams());
                cameraAttached = true;
                com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender.sendAction(
                        "record.receiver.BROADCAST_CAMERA_ATTACHED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces focusedButton with a new button even if one exists; the earlier one stays in
     * bubbles. Its pressed offset is the menu's layout radius.
     */
    public FloatMenuView addFocusButton(boolean pressAfterShow) {
        focusedButton = new FloatMenuView(context);
        focusedButton.setOnClickListener(this);
        focusedButton.setOnTouchListener(this);
        focusedButton.setPressAfterShow(pressAfterShow);
        focusedButton.setPressedOffset(menuView.getRadiusLayout());
        addBubble(focusedButton);
        return focusedButton;
    }

    public com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView addIconButton(
            int id, int iconRes,
            com.dravelor.livestreaming.videoeditor.overlay.FloatMenuController.ButtonParams params) {
        ImageView iconView = new ImageView(context);
        // Padding is 8 dp rounded to pixels: at density 2.75, 8 * 2.75 + 0.5 = 22.5, which the
        // cast turns into 22.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 8.0f + 0.5f);
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setImageResource(iconRes);
        return addButton(id, iconView, params);
    }

    /**
     * Each ButtonParams value is a primitive passed through a setter before the button is
     * attached, so later changes to params do not reach it. The content view is sized params.width
     * by params.height, both wrap content by default.
     */
    public com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView addButton(int id,
            View contentView,
            com.dravelor.livestreaming.videoeditor.overlay.FloatMenuController.ButtonParams params) {
        com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView button =
                new com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView(context);
        button.setId(id);
        button.setDimScale(params.dimScale);
        button.setPressedMargin(params.pressedMargin);
        button.setPressDuration(params.pressDuration);
        button.setOffset(params.offsetX, params.offsetY);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
        button.setOverMargin(params.overMargin);
        button.setDimMargin(params.dimMargin);
        button.setMoveDirection(params.moveDirection);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height));
        button.addView(contentView);
        // Before each draw the button runs adjustLayout; returning true lets the draw go ahead.
        button.setPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                button.adjustLayout();
                return true;
            }
        });
        addBubble(button);
        return button;
    }

    @Override
    public void onClick(View view) {
        // The id_menu button toggles the menu, anchored at the focused button's center and
        // direction.
        // The screen_shot_float button sends SCREEN_SHOT. Any other id is ignored.
        switch (view.getId()) {
            case R.id.id_menu:
                if (focusedButton != null) {
                    if (!menuView.isExpanded()) {
                        menuView.expand(
                                focusedButton.getCenterY(), focusedButton.getDirection());
                        dimView.showDim(true);
                    } else {
                        closeMenu(true);
                    }
                }
                break;
            case R.id.screen_shot_float:
                if (listener != null) {
                    listener.onMenuAction(MenuAction.SCREEN_SHOT);
                }
                break;
        }
    }

    /**
     * Returns false on every path, so the view's own touch handling, including clicks, still runs
     * after this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && !touching) {
            return false;
        }

        // The anim state is read from the previous active bubble before the touched view takes its
        // place, so it reflects what the last event left. Example: if the last move left the
        // bubble in state 1 and this move is off the trash, wasOver is true and overTrash false,
        // so the bubble settles.
        int animState = activeBubble != null ? activeBubble.getAnimState() : 0;
        setActiveBubble(
                (com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView) view);

        if (menuView.isExpanded()
                && activeBubble != null
                && activeBubble.getState() == 4097) {
            closeMenu(false);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            boolean overTrash = isOverTrash();
            boolean wasOver = animState == 1;

            // While the bubble stays over the trash, every move pulls it toward the trash icon's
            // center, not just the first.
            if (overTrash) {
                activeBubble.animateTo(
                        (int) trashView.getTrashIconCenterX(),
                        (int) trashView.getTrashIconCenterY());
            }

            // Haptic feedback and trash scaling fire only on the move that crosses into the trash,
            // and settle runs only on the move that leaves it.
            if (overTrash && !wasOver) {
                activeBubble.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                trashView.setScaleTrashIcon(true);
            } else if (!overTrash && wasOver) {
                activeBubble.settle();
                trashView.setScaleTrashIcon(false);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A release while the anim state was 1 hides the bubble rather than leaving it in
            // place, and the trash icon shrinks back.
            if (animState == 1) {
                activeBubble.hide();
                trashView.setScaleTrashIcon(false);
            }
            touching = false;
            if (listener != null) {
                activeBubble.getAnimState();
                activeBubble.getWindowLayoutParams();
            }
        }

        // With anim state 1 the trash view gets the screen bounds stored by the last isOverTrash
        // call; otherwise it gets the window position from the bubble's layout params.
        if (animState == 1) {
            trashView.handleTouch(event, bubbleRect.left, bubbleRect.top);
        } else {
            WindowManager.LayoutParams lp = activeBubble.getWindowLayoutParams();
            trashView.handleTouch(event, lp.x, lp.y);
        }
        return false;
    }

    /**
     * The camera window is taken down first, then every overlay, and the list is emptied.
     * onAllFloatingViewsRemoved is not called here.
     */
    public void destroy() {
        hideCameraView();
        removeViewSafely(menuView);
        removeViewSafely(dimView);
        removeViewSafely(shadowView);
        removeViewSafely(trashView);
        int count = bubbles.size();
        for (int i = 0; i < count; i++) {
            removeViewSafely(bubbles.get(i));
        }
        bubbles.clear();
    }

    public void hideCameraView() {
        try {
            if (cameraAttached) {
                windowManager.removeViewImmediate(cameraView);
                cameraAttached = false;
                com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender.sendAction(
                        "record.receiver.BROADCAST_CAMERA_REMOVED");
                if (listener != null) {
                    listener.onFloatingViewRemoved(cameraView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown bubble is not removed, but the focus check, onAllFloatingViewsRemoved and
     * onFloatingViewRemoved still run. onAllFloatingViewsRemoved fires only once the list is
     * empty, and always before onFloatingViewRemoved.
     */
    public void removeBubble(com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bubble) {
        int idx = bubbles.indexOf(bubble);
        if (idx != -1) {
            // Animation stops before the window is removed.
            bubble.stopAnimation();
            windowManager.removeViewImmediate(bubble);
            bubbles.remove(idx);
        }

        // The focused button is matched by view id, so any bubble sharing its id also clears it.
        if (focusedButton != null && bubble.getId() == focusedButton.getId()) {
            focusedButton = null;
        }

        if (bubbles.isEmpty()) {
            // The windows the first bubble added leave with the last, so a new first bubble can
            // add them again.
            removeViewSafely(menuView);
            removeViewSafely(dimView);
            removeViewSafely(shadowView);
            removeViewSafely(trashView);
        }

        if (bubbles.isEmpty() && listener != null) {
            listener.onAllFloatingViewsRemoved();
        }

        if (listener != null) {
            listener.onFloatingViewRemoved(bubble);
        }
    }

    public void setActionTrashIcon(@DrawableRes int iconRes) {
        trashView.setActionTrashIconImage(iconRes);
    }

    public void setFixedTrashIcon(@DrawableRes int iconRes) {
        trashView.setFixedTrashIconImage(iconRes);
    }

    /**
     * menuView is final and built in the constructor, so this check always passes.
     */
    public void setMenuState(int state) {
        if (menuView != null) {
            menuView.setState(state);
        }
    }

    // 28673 shows every overlay; 28674 hides all but the menu and camera; 28675 hides the camera and the bubbles.
    public void setVisibilityMode(int mode) {
        // Any other mode value changes nothing.
        switch (mode) {
            case 28673:
                cameraView.setVisibility(View.VISIBLE);
                dimView.setVisibility(View.VISIBLE);
                menuView.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                trashView.setVisibility(View.VISIBLE);
                for (com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bv : bubbles) {
                    bv.setVisibility(View.VISIBLE);
                }
                break;
            case 28674:
                dimView.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                trashView.setVisibility(View.GONE);
                for (com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bv : bubbles) {
                    bv.setVisibility(View.GONE);
                }
                break;
            case 28675:
                cameraView.setVisibility(View.GONE);
                for (com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView bv : bubbles) {
                    bv.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Values addButton passes to a new button; unset fields keep these defaults, and overMargin
     * starts at 0 as an int field.
     */
    public static class ButtonParams {
        public int overMargin;
        public int dimMargin = 0;
        public float dimScale = 1.0f;
        public int pressedMargin = 0;
        public long pressDuration = 50L;
        /**
         * Both offsets default to Integer.MIN_VALUE and go to setOffset unchanged.
         */
        public int offsetX = Integer.MIN_VALUE;
        public int offsetY = Integer.MIN_VALUE;
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int moveDirection = 0;
    }
}

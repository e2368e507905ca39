/*
 * Drives the live-stream overlays of a LiveService: a control bubble, a menu, a counter, a comment
 * toggle with its message list, and a camera window. showAvatar attaches the menu window, shows
 * the other views, wires their listeners and registers for config changes, while destroy takes
 * them all down. Clicks on the control bubble expand or collapse the menu, and menu picks run
 * through onMenuAction. setCameraShowing attaches or removes the camera window and switches the
 * service camera, and applyConfig and setDuration push encoder data and elapsed time into the
 * views.
 */
package com.dravelor.livestreaming.videoeditor.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.floating2.FloatingControlView;

/**
 * Manages the live-stream overlays. Menu picks and collapses go to an optional CameraCallback.
 * Config changes are received only between showAvatar and destroy.
 */
public class LiveOverlayController implements com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier.ConfigChangeListener,
        com.dravelor.livestreaming.videoeditor.callback.CameraCallback {

    private final com.dravelor.livestreaming.videoeditor.service.LiveService service;
    private final WindowManager windowManager;
    private final com.dravelor.livestreaming.videoeditor.floating2.FloatingControlView controlView;
    private final com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView cameraView;
    private final com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView menuView;
    private final com.dravelor.livestreaming.videoeditor.floating2.FloatingCounterView counterView;
    private final com.dravelor.livestreaming.videoeditor.floating2.FloatingMessageListView messageList;
    private final com.dravelor.livestreaming.videoeditor.floating2.FloatingToggleView toggleView;
    /**
     * Holds the last orientation seen, starting from the service's configuration; config changes
     * that keep it are ignored.
     */
    private int orientation;
    /**
     * Optional; it hears each menu action and collapse before this class acts on them.
     */
    private com.dravelor.livestreaming.videoeditor.callback.CameraCallback listener;

    public LiveOverlayController(com.dravelor.livestreaming.videoeditor.service.LiveService service) {
        this.service = service;
        this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        this.controlView = new com.dravelor.livestreaming.videoeditor.floating2.FloatingControlView(service);
        this.cameraView = new com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView(service);
        this.menuView = new com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView(service);
        this.menuView.setMenuListener(this);
        this.menuView.setState(8196);

        this.counterView = new com.dravelor.livestreaming.videoeditor.floating2.FloatingCounterView(service);
        this.messageList = new com.dravelor.livestreaming.videoeditor.floating2.FloatingMessageListView(service);
        this.toggleView = new com.dravelor.livestreaming.videoeditor.floating2.FloatingToggleView(service);
        this.orientation = service.getResources().getConfiguration().orientation;
    }

    /**
     * Any exception from addView is dropped, so a failed or repeated attach does not stop
     * showAvatar.
     */
    private void addViewSafely(View view, WindowManager.LayoutParams params) {
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
        }
    }

    private void removeViewSafely(View view) {
        try {
            windowManager.removeViewImmediate(view);
        } catch (Exception e) {
        }
    }

    /**
     * A null action, or one with no icon in the menu, leaves the icons alone.
     */
    private void setActionIcon(com.dravelor.livestreaming.videoeditor.overlay.MenuAction action, int iconRes) {
        if (action != null) {
            ImageView iconView = menuView.getItemIcon(action);
            if (iconView != null) {
                iconView.setImageResource(iconRes);
            }
        }
    }

    @Override
    public void onMenuAction(com.dravelor.livestreaming.videoeditor.overlay.MenuAction action) {
        if (listener != null) {
            listener.onMenuAction(action);
        }
        // Only COMMENT_LIVE_ACTION is handled here; other actions reach just the listener.
        switch (action) {
            case COMMENT_LIVE_ACTION:
                if (toggleView.isShowing()) {
                    // Hiding the toggle also hides the message list and sets the off icon.
                    toggleView.dismiss();
                    messageList.dismiss();
                    setActionIcon(action, R.drawable.ic_live_comment_off);
                } else {
                    toggleView.show();
                    // The icon is swapped only if the toggle really ended up showing after show.
                    if (toggleView.isShowing()) {
                        setActionIcon(action, R.drawable.ic_menu_live_comment);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // The menu collapses at once, before the control, camera and menu bounds are fitted to
            // the new screen.
            menuView.collapse(false);
            controlView.adjustToScreen(true);
            cameraView.adjustToScreen(true);
            menuView.updateLayoutBounds(true);
        }
    }

    @Override
    public void onMenuCollapsed() {
        if (listener != null) {
            listener.onMenuCollapsed();
        }
        // Every collapse returns the control view to its normal state and restarts its auto-hide.
        controlView.setState(FloatingControlView.STATE_NORMAL);
        controlView.scheduleAutoHide();
    }

    /**
     * Collapses with animation, and only when the menu is open.
     */
    public void collapseMenu() {
        if (menuView.isExpanded()) {
            menuView.collapse(true);
        }
    }

    public boolean isCameraShowing() {
        return cameraView.isAttached();
    }

    /**
     * The live info is the counter view.
     */
    public boolean isLiveInfoShowing() {
        return counterView.isShowing();
    }

    public void destroy() {
        // The config listener goes first, so no orientation change can relayout views while they
        // are torn down.
        com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier.getInstance().removeListener(this);
        controlView.remove();
        removeViewSafely(menuView);
        messageList.dismiss();
        toggleView.dismiss();
        counterView.dismiss();
        cameraView.remove();
    }

    public void setCameraShowing(boolean show) {
        // On show, the confirm listener removes the camera and turns the service camera off, and
        // the service camera is turned on only if the view did attach. Hiding removes the view and
        // clears the listener but does not call setCameraEnabled.
        if (show) {
            cameraView.show();
            cameraView.setListener(new com.dravelor.livestreaming.videoeditor.callback.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    cameraView.remove();
                    service.setCameraEnabled(false);
                }
            });
            if (cameraView.isAttached()) {
                service.setCameraEnabled(true);
            }
        } else {
            cameraView.remove();
            cameraView.setListener(null);
        }
    }

    public void setListener(com.dravelor.livestreaming.videoeditor.callback.CameraCallback callback) {
        listener = callback;
    }

    public void setLiveInfoVisible(boolean visible) {
        if (visible) {
            counterView.show();
        } else {
            counterView.dismiss();
        }
    }

    public void setPaused(boolean paused) {
        controlView.setPaused(paused);
        // A paused stream shows the resume icon and a running one the pause icon.
        setActionIcon(com.dravelor.livestreaming.videoeditor.overlay.MenuAction.PAUSE_RESUME_LIVE_ACTION,
                paused ? R.drawable.ic_live_resume : R.drawable.ic_live_pause);
    }

    public void showAvatar(Bitmap avatar) {
        addViewSafely(menuView, menuView.getWindowLayoutParams());
        controlView.show();
        controlView.setAvatarView(avatar);
        // The control's pressed offset is the menu's layout radius; its click toggles the menu at
        // the control's center and direction, and any move collapses an open menu without
        // animation.
        controlView.setPressedOffset(menuView.getRadiusLayout());
        controlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuView.isExpanded()) {
                    menuView.collapse(true);
                } else {
                    menuView.expand(controlView.getCenterY(), controlView.getDirection());
                }
            }
        });
        controlView.setMoveEventListener(new com.dravelor.livestreaming.videoeditor.floating2.FloatingControlView.MoveEventListener() {
            @Override
            public void onMove() {
                if (menuView.isExpanded()) {
                    menuView.collapse(false);
                }
            }
        });
        counterView.show();
        // The toggle's expanded state decides whether the message list shows.
        toggleView.setToggleListener(new com.dravelor.livestreaming.videoeditor.floating2.FloatingToggleView.ToggleListener() {
            @Override
            public void onToggle(boolean expanded) {
                if (expanded) {
                    messageList.show();
                } else {
                    messageList.dismiss();
                }
            }
        });
        toggleView.show();
        com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier.getInstance().addListener(this);
    }

    /**
     * The viewer and chat message counts go to the counter, the chat message count to the toggle,
     * and the chat messages to the message list.
     */
    public void applyConfig(com.dravelor.livestreaming.videoeditor.encoder.Encoder encoder) {
        counterView.setFirstCount(encoder.getViewerCount());
        counterView.setSecondCount(encoder.getChatMessageCount());
        toggleView.setCountText(encoder.getChatMessageCount());
        messageList.setMessages(encoder.getChatMessages());
    }

    /**
     * The duration goes straight to the control bubble's time text.
     */
    public void setDuration(long duration) {
        controlView.setTimeText(duration);
    }
}

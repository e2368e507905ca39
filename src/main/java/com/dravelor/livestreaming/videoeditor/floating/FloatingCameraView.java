/*
 * Shows a live camera preview in a square, rounded card inside an overlay window. The card holds
 * three children, in order: a blank view used as a cover, the camera view, and a handle overlay
 * with drag, confirm and flip controls. Attaching to the window starts the camera on a background
 * executor and keeps the cover black until the camera opens; if it fails, the confirm listener is
 * fired and an error toast is shown. Dragging the handle resizes the card between a minimum size
 * and a maximum worked out from the screen, and the size is saved on detach and read back when the
 * view is built. The flip control shows a still frame on the cover, swaps the camera facing in the
 * background and plays a turn animation. Any showing of the handle schedules hideRunnable to hide
 * it one second later.
 */
package com.dravelor.livestreaming.videoeditor.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.callback.OnConfirmListener;
import com.dravelor.livestreaming.videoeditor.overlay.camera.CameraView;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

public class FloatingCameraView extends BaseFloatingView implements View.OnClickListener {

    private CardView card;
    private View handle;
    private View blankView;
    private CameraView cameraView;
    /**
     * Side of the square card in pixels. It is saved under "floating_camera_size" on detach and
     * read from the same key in the constructor.
     */
    private int size;
    /**
     * Set only in enterDragMode, so resize must run after it.
     */
    private int maxSize;
    private final int maxSizeLimit;
    private final int minSize;
    /**
     * Side of the square corner zones tested in shouldPassTouch.
     */
    private final int edgeMargin;
    private float downX, downY;
    /**
     * Zero means the scaled touch slop has not been read yet; it is read on the first touch.
     */
    private float touchSlop = 0.0f;

    /**
     * True from the first move past the slop until the finger is lifted or the touch is cancelled.
     * While it is set, the window is enlarged and adjustToScreen does nothing.
     */
    private boolean resizing = false;
    private OnConfirmListener listener;

    public FloatingCameraView(@NonNull Context context) {
        super(context);
        layoutX = 0;
        layoutY = 0;
        // Clearing the no-limits flag keeps the window inside the screen, and the in-screen flag
        // lays it out in whole-screen coordinates.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        size = SettingsStore.INSTANCE.getInt("floating_camera_size", getResources()
                .getDimensionPixelSize(R.dimen.floating_camera_default_size));
        maxSizeLimit = getResources().getDimensionPixelSize(R.dimen.floating_camera_max_size);
        minSize = getResources().getDimensionPixelSize(R.dimen.floating_camera_min_size);
        edgeMargin = getResources().getDimensionPixelSize(R.dimen.floating_camera_edge_margin);
        card = new CardView(context);
        card.setCardElevation(0.0f);
        card.setCardBackgroundColor(Color.TRANSPARENT);
        // Adding 0.5 before truncating rounds the radius to the nearest whole pixel.
        card.setRadius((int) (0.5f + getResources().getDimension(R.dimen.floating_camera_corner_radius)));
        blankView = new View(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        card.addView(blankView, params);
        blankView.setVisibility(View.GONE);
        cameraView = new CameraView(context);
        LayoutParams cameraParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cameraParams.gravity = Gravity.CENTER;
        card.addView(cameraView, cameraParams);
        handle = getHandleView();
        LayoutParams handleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        handleParams.gravity = Gravity.CENTER;
        card.addView(handle, handleParams);
        // The card starts at the saved size. Later children in a FrameLayout draw above earlier
        // ones, so the handle is on top.
        addView(card, new LayoutParams(size, size));
    }

    /**
     * Enlarges the window to a square of maxSize, so the card can grow inside it during a resize
     * without a window relayout on each move. For example, on a 1080x1920 screen with the window
     * at x=700 and y=200 and a limit of 600: min(380, 600) = 380, then min(1720, 380) = 380.
     * Auto-hiding the handle is paused until exitDragMode.
     */
    private void enterDragMode() {
        removeCallbacks(hideRunnable);
        cameraView.setIgnoreSurfaceChanged(true);
        maxSize = Math.min(DeviceUtils.getScreenWidth(getContext()) - layoutParams.x, maxSizeLimit);
        maxSize = Math.min(DeviceUtils.getScreenHeight(getContext()) - layoutParams.y, maxSize);
        layoutParams.width = maxSize;
        layoutParams.height = maxSize;
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Returns the window to wrap its content, so it fits the resized card again. The camera's
     * ignore flag set in enterDragMode is cleared, and the handle is hidden again one second
     * later.
     */
    private void exitDragMode() {
        postDelayed(hideRunnable, 1000L);
        cameraView.setIgnoreSurfaceChanged(false);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.updateViewLayout(this, layoutParams);
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            handle.setVisibility(View.GONE);
        }
    };

    /**
     * Runs a 100 ms shrink to 80%, a 600 ms turn of 180 degrees about Y, then a 100 ms grow back,
     * for 800 ms in total. The view is disabled and the handle hidden while it runs.
     */
    private void playFlip() {
        PropertyValuesHolder shrinkX = PropertyValuesHolder.ofFloat(View.SCALE_X, new float[]{1.0f, 0.8f});
        PropertyValuesHolder shrinkY = PropertyValuesHolder.ofFloat(View.SCALE_Y, new float[]{1.0f, 0.8f});
        PropertyValuesHolder growX = PropertyValuesHolder.ofFloat(View.SCALE_X, new float[]{0.8f, 1.0f});
        PropertyValuesHolder growY = PropertyValuesHolder.ofFloat(View.SCALE_Y, new float[]{0.8f, 1.0f});
        PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(View.ROTATION_Y, new float[]{0.0f, 180.0f});
        ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder(card, new PropertyValuesHolder[]{shrinkX, shrinkY}).setDuration(100L);
        ObjectAnimator grow = ObjectAnimator.ofPropertyValuesHolder(card, new PropertyValuesHolder[]{growX, growY}).setDuration(100L);
        ObjectAnimator flip = ObjectAnimator.ofPropertyValuesHolder(card, new PropertyValuesHolder[]{rotate}).setDuration(600L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(new Animator[]{shrink, flip, grow});
        // When the grow step ends, the camera view is shown, the cover is hidden and the rotation
        // is reset to 0, so the card is not left mirrored. The set's own end listener then does
        // the same steps and also schedules the handle to hide.
        grow.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handle.setVisibility(View.VISIBLE);
                        cameraView.setVisibility(View.VISIBLE);
                        blankView.setVisibility(View.GONE);
                        FloatingCameraView.this.setEnabled(true);
                        card.setRotationY(0);
                    }
                });
        animatorSet.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handle.setVisibility(View.VISIBLE);
                        blankView.setVisibility(View.GONE);
                        FloatingCameraView.this.setEnabled(true);
                        card.setRotationY(0);
                        postDelayed(hideRunnable, 1000L);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        handle.setVisibility(View.GONE);
                        FloatingCameraView.this.setEnabled(false);
                    }
                });
        animatorSet.start();
    }

    private void resize(float targetSize) {
        // Clamps the size between minSize and maxSize; for example, with minSize 200 and maxSize
        // 380, a target of 450 gives 380 and a target of 150 gives 200.
        size = (int) Math.max(Math.min(targetSize, maxSize), minSize);
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        params.height = params.width = size;
        card.setLayoutParams(params);
    }

    private FrameLayout getHandleView() {
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.floating_layout_camera_handle,
                this, false);
        layout.findViewById(R.id.drag_handle).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Stops parent views from taking over the gesture while the drag handle is
                        // being pulled.
                        requestDisallowInterceptTouchEvent(true);
                        return onDragTouch(v, event);
                    }
                });
        layout.findViewById(R.id.action_confirm).setOnClickListener(this);
        // The flip button is made visible only when the camera view reports a second camera. Its
        // click listener is attached in every case.
        if (cameraView.getSupportTwoCamera()) {
            layout.findViewById(R.id.action_flip).setVisibility(View.VISIBLE);
        }

        layout.findViewById(R.id.action_flip).setOnClickListener(this);
        return layout;
    }

    private boolean isHandleVisible() {
        return handle.getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean shouldPassTouch(MotionEvent event) {
        // No touch is passed while the window is being moved.
        if (dragging) {
            return false;
        }

        int endX = getWidth() - edgeMargin;
        int endY = getHeight() - edgeMargin;
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Top-right, bottom-right and bottom-left corner areas
        return resizing || (x >= endX && y <= edgeMargin)
                || (x >= endX && y >= endY) || (x <= edgeMargin && y >= endY);
    }

    @Override
    public void stopAnimation() {

    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    protected int getYByTouch() {
        return (int) (rawY - touchOffsetY);
    }

    @Override
    protected void onTap() {
        // Toggles the handle. The pending hide is removed first, so at most one is queued; showing
        // the handle queues a fresh hide for one second later.
        if (isHandleVisible()) {
            handle.setVisibility(View.GONE);
            removeCallbacks(hideRunnable);
        } else {
            handle.setVisibility(View.VISIBLE);
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 1000L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cover starts black and the handle hidden until the camera reports that it opened.
        blankView.setBackgroundColor(Color.BLACK);
        blankView.setVisibility(View.VISIBLE);
        handle.setVisibility(View.GONE);
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                boolean opened = false;
                // Starting the camera runs off the UI thread; an exception counts the same as a
                // failed start.
                try {
                    opened = cameraView.start();
                } catch (Exception e) {
                }
                if (opened) {
                    // The view changes are posted back to the UI thread, because this code runs on
                    // the executor.
                    post(new Runnable() {
                        public void run() {
                            blankView.setBackground(null);
                            blankView.setVisibility(View.GONE);
                            handle.setVisibility(View.VISIBLE);
                            removeCallbacks(hideRunnable);
                            postDelayed(hideRunnable, 1000L);
                        }
                    });
                } else {
                    post(new Runnable() {
                        public void run() {
                            // On failure the confirm listener is fired before the error toast is
                            // shown.
                            if (listener != null) {
                                listener.onConfirm();
                            }
                            ToastUtils.showAppToastRes(R.string.str_error_camera);
                        }
                    });
                }
            }
        });
    }

    public void onClick(View view) {
        if (view.getId() == R.id.action_confirm) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else if (view.getId() == R.id.action_flip) {
            // The last preview frame, if there is one, is drawn on the cover so the switch does
            // not show a blank card.
            Bitmap bitmap = cameraView.getPreviewBitmap();
            if (bitmap != null) {
                blankView.setBackground(new BitmapDrawable(getResources(), bitmap));
                blankView.setVisibility(View.VISIBLE);
            }

            TaskExecutor.getInstance().execute(
                    new Runnable() {
                        public void run() {
                            int facing;
                            // Facing 0 becomes 1 and 1 becomes 0; any other value leaves the
                            // camera as it is.
                            if (cameraView.getFacing() == 0) {
                                facing = 1;
                            } else if (cameraView.getFacing() != 1) {
                                return;
                            } else {
                                facing = 0;
                            }
                            cameraView.setFacing(facing);
                        }
                    });
            // The animation starts at once on the UI thread and does not wait for the background
            // facing switch.
            playFlip();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The camera is stopped on the executor, the same way it was started.
        TaskExecutor.getInstance().execute(
                new Runnable() {
                    public void run() {
                        cameraView.stop();
                    }
                });
        // The current size is saved so the next floating camera opens at this size.
        SettingsStore.INSTANCE.putInt("floating_camera_size", size);
    }

    @Override
    public boolean onPreDraw() {
        layoutY = statusBarHeight;
        return super.onPreDraw();
    }

    @Override
    public void adjustToScreen(boolean force) {
        // No clamping is done during a resize, while the window is temporarily enlarged to
        // maxSize.
        if (resizing) {
            return;
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int viewRes = size;
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The bounds keep the whole card on screen. For example, on a 1080x1920 screen with a size
        // of 400, x is limited to 0 to 680, so x=800 becomes 680.
        boundsRect.set(0, 0, screenWidth - viewRes, screenHeight - viewRes);
        int targetX = layoutParams.x;
        int targetY = layoutParams.y;
        targetX = (targetX < boundsRect.left) ? boundsRect.left : targetX;
        targetX = (layoutParams.x > boundsRect.right) ? boundsRect.right : targetX;
        targetY = (layoutParams.y < boundsRect.top) ? boundsRect.top : targetY;
        targetY = (layoutParams.y > boundsRect.bottom) ? boundsRect.bottom : targetY;

        if (layoutParams.x != targetX || layoutParams.y != targetY) {
            layoutParams.x = targetX;
            layoutParams.y = targetY;
            // The window is updated only when the position changed; failures from the window
            // manager are ignored.
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception ex) {
            }
        }

    }

    public void setListener(OnConfirmListener onConfirmListener) {
        listener = onConfirmListener;
    }

    public boolean onDragTouch(View view, MotionEvent event) {
        // Zero marks that the slop has not been read yet, so the ViewConfiguration lookup happens
        // only once.
        if (touchSlop == 0.0f) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                resizing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that stay within the slop of the down point are consumed without resizing.
                // The first move past the slop only enlarges the window, and later moves resize
                // the card.
                if (resizing || Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    if (!resizing) {
                        resizing = true;
                        enterDragMode();
                    } else {
                        float viewX = view.getX();
                        float viewY = view.getY();
                        // Scale by the larger of the horizontal and vertical drag ratios
                        float ratioX = (x + viewX) / (downX + viewX);
                        float ratioY = (y + viewY) / (downY + viewY);
                        resize((ratioX > ratioY ? ratioX : ratioY) * ((float) size));
                    }
                    break;
                } else {
                    return true;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The window is shrunk back only if a resize actually began during this gesture.
                if (resizing) {
                    exitDragMode();
                }
                resizing = false;
                break;
            default:
                break;
        }
        return true;
    }

}

/*
 * Shows a shrinking number in a small overlay window at the centre of the screen. The window takes
 * no focus and no touches. Each second it fades the old number out and scales the next one in,
 * then removes itself and calls the finish listener. show adds the window and starts a chain of
 * ticks posted on the view. Each tick lowers count and starts the fade. When the fade ends,
 * showCount draws the new count, and when count reaches zero the tick calls hide. The showing flag
 * is shared by show, hide and the tick, so a tick that comes after hide does nothing.
 */
package com.dravelor.livestreaming.videoeditor.floating;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class CountdownView extends FrameLayout {

    public interface OnFinishListener {

        void onFinished();
    }

    /**
     * True from a successful window add until hide; it keeps the window from being added or
     * removed twice.
     */
    private boolean showing = false;
    private int count = 0;
    private TextView textView;

    /**
     * Field initialisers run after the superclass constructor, so the context and resources used
     * here are already available.
     */
    private final WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
    private final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

    private OnFinishListener listener;
    private Runnable tickRunnable;
    private Animation scaleAnimation, fadeAnimation;

    public CountdownView(Context context) {
        super(context);
        // Worked example for show(3): "3" appears at once. At 800 ms count drops to 2 and a 200 ms
        // fade begins, after which "2" scales in. At 1800 ms "1" follows the same way, and at 2800
        // ms count hits 0 and hide runs.
        tickRunnable = new Runnable() {
            public void run() {
                if (showing) {
                    count--;
                    if (count > 0) {
                        fadeText();
                        // The tick reposts itself, so ticks follow every 1000 ms after the first,
                        // until count reaches zero or showing is cleared.
                        postDelayed(this, 1000L);
                        return;
                    }

                    hide();
                }
            }
        };
        initViews();
        initAnimations();
    }

    private void initAnimations() {
        // Grows the text from nothing to full size about its own centre over 500 ms.
        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500L);
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(200L);
        // The next number is drawn only when the fade ends, so each tick shows 200 ms of fade-out
        // before the new value.
        fadeAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showCount();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
    }

    private void initViews() {
        textView = new RecTextView(getContext());
        Resources all = getResources();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, all.getDimensionPixelSize(R.dimen.countdown_text_size));
        int dimensionPixelSize = all.getDimensionPixelSize(R.dimen.countdown_shadow_radius);
        // The shadow uses one dimension for its radius and X offset, and twice that value for its
        // Y offset.
        textView.setShadowLayer(dimensionPixelSize, (float) dimensionPixelSize,
                (float) (dimensionPixelSize * 2), all.getColor(R.color.color_floating_count_shadow));
        textView.setTextColor(getResources().getColor(R.color.color_text_fff));
        textView.setGravity(Gravity.CENTER);
        textView.setAlpha(0.8f);
        addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private WindowManager.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = DeviceUtils.getOverlayWindowType();
        params.format = PixelFormat.TRANSLUCENT;
        // The window takes no key focus and passes every touch through to the windows below it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // The same dimension sets both sides, so the window is square.
        params.width = getResources().getDimensionPixelSize(R.dimen.countdown_view_size);
        params.height = getResources().getDimensionPixelSize(R.dimen.countdown_view_size);
        params.gravity = Gravity.CENTER;
        params.windowAnimations = R.style.AppAnimation;
        return params;
    }

    private void fadeText() {
        textView.startAnimation(fadeAnimation);
    }

    private void showCount() {
        textView.setText(String.valueOf(count));
        textView.startAnimation(scaleAnimation);
    }

    /**
     * A count of zero or less, or a window that cannot be added, finishes at once without showing
     * anything. Calling again while showing restarts from num and does not add the window a second
     * time.
     */
    public synchronized void show(int num) {
        if (num <= 0) {
            if (listener != null) {
                this.listener.onFinished();
            }
            return;
        }

        if (!showing) {
            showing = true;
            textView.clearAnimation();
            textView.setVisibility(View.VISIBLE);
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception ex) {
                // A view that never attaches never runs its ticks, so the count finishes at once,
                // as for zero.
                showing = false;
                if (listener != null) {
                    this.listener.onFinished();
                }
                return;
            }
        }

        // count is set only after the window add has succeeded, so a failed add leaves the
        // previous count in place.
        this.count = num;

        // Cancelling the pending tick makes a restart begin a new chain instead of running two
        // chains at once.
        removeCallbacks(tickRunnable);
        showCount();
        // The first step comes after 800 ms, shorter than the 1000 ms between later steps.
        postDelayed(tickRunnable, 800L);
    }

    /**
     * The listener is called on every call to hide, even when nothing is showing, so calling hide
     * twice reports the finish twice. Errors from removing the window are ignored.
     */
    public synchronized void hide() {
        if (showing) {
            showing = false;
            textView.clearAnimation();
            textView.setVisibility(View.GONE);
            try {
                windowManager.removeView(this);
            } catch (Exception ex) {
            }
        }

        removeCallbacks(tickRunnable);

        if (listener != null) {
            this.listener.onFinished();
        }
    }

    public void setListener(OnFinishListener onFinishListener) {
        listener = onFinishListener;
    }
}

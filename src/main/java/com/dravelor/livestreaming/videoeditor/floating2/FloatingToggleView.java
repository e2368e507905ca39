/*
 * Tab window that slides between two positions. Collapsed, it sits mostly past a screen edge with
 * only sideMargin showing; expanded, it sits beside the message list, at the bottom-left in
 * portrait and at the top-right otherwise. A click flips isExpanded, updates the arrows, tells the
 * toggle listener and runs a 100 ms slide. During the slide the button is not clickable, and
 * orientation changes are deferred through pendingRelayout. The first show opens the tab itself
 * and closes it again after five seconds unless the user clicks first; dismiss pauses that timer
 * and later shows resume it.
 */
package com.dravelor.livestreaming.videoeditor.floating2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class FloatingToggleView extends FloatingWindow implements View.OnClickListener, ConfigChangeNotifier.ConfigChangeListener {
    private TextView labelView;
    private ImageView iconLeft;
    private ImageView iconRight;
    private LinearLayout toggleButton;
    /**
     * Flipped in onClick before the slide starts, so code reading it during the slide sees the
     * target state.
     */
    private boolean isExpanded = false;
    /**
     * Set by a user click while the five-second timer is pending, so the timer's end callback does
     * not toggle back.
     */
    private boolean manualToggle;
    private ValueAnimator autoToggleAnimator;
    private boolean firstShow = true;
    private int edgeMarginX;
    /**
     * Expanded x in landscape, recomputed by updateLayout and reused by animateToggle.
     */
    private int targetX;
    private boolean isAnimating;
    /**
     * Set when orientation changes mid-slide; the slide's end callback then redoes the layout.
     */
    private boolean pendingRelayout;
    private boolean isPortrait;
    private ToggleListener toggleListener;
    private int bottomMargin;
    private int sideMargin;

    public FloatingToggleView(Context context) {
        super(context);
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_height));
        // Portrait means height at least width; it decides which edge and which arrow the tab
        // uses.
        isPortrait = DeviceUtils.getScreenHeight(this.context) >= DeviceUtils.getScreenWidth(this.context);
        edgeMarginX = this.context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_offset_x);
        bottomMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_bottom);
        sideMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_margin_x);
        setContentView(createContentView());
        updateLayout();
        updateVisibility();
        setMarginLimit(-getWindowWidth());
    }

    private View createContentView() {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_floating_toggle, null);
        labelView = contentView.findViewById(R.id.you_too);
        iconLeft = contentView.findViewById(R.id.arrow_right);
        iconRight = contentView.findViewById(R.id.arrow_left);
        toggleButton = contentView.findViewById(R.id.layout_toggle);
        toggleButton.setOnClickListener(this);
        setCountText(0);
        return contentView;
    }

    /**
     * Only the arrow on the active edge gets the background, and only while collapsed.
     */
    private void updateBackground() {
        if (isPortrait) {
            iconRight.setBackgroundResource(isExpanded ? 0 : R.drawable.arrow_background);
        } else {
            iconLeft.setBackgroundResource(isExpanded ? 0 : R.drawable.arrow_background);
        }
    }

    private void updateVisibility() {
        // In portrait the left icon shows when expanded and the right one when collapsed;
        // landscape swaps them.
        if (isPortrait) {
            iconLeft.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
            iconRight.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
        } else {
            iconLeft.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
            iconRight.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * In the isPortrait case the collapsed x is sideMargin - width. For example, width 300 and
     * sideMargin 40 give -260, leaving 40 px visible. In the other case the expanded x lines up
     * the tab with the right edge of the message list, whose width is floating_list_width.
     */
    private void updateLayout() {
        if (isPortrait) {
            setPositionX(isExpanded ? edgeMarginX : sideMargin - getWindowWidth());
            setPositionY(DeviceUtils.getScreenHeight(context) - getWindowHeight() - bottomMargin);
        } else {
            // For example screen width 1920, list width 600 and edgeMarginX 20 give targetX 1300;
            // the collapsed x with sideMargin 40 is 1880.
            targetX = DeviceUtils.getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.floating_list_width) - edgeMarginX;
            setPositionX(isExpanded ? targetX : DeviceUtils.getScreenWidth(context) - sideMargin);
            setPositionY(bottomMargin);
        }
    }

    /**
     * The argument is the state before the click, because onClick passes !isExpanded after
     * flipping. The slide therefore runs from the old position to the new one, and the end
     * callback sets icons and label for the new state by testing the old one.
     */
    private void animateToggle(final boolean isExpanded) {
        int startX;
        int endX;
        if (isPortrait) {
            startX = isExpanded ? edgeMarginX : -getWindowWidth() + sideMargin;
            endX = isExpanded ? -getWindowWidth() + sideMargin : edgeMarginX;
        } else {
            startX = isExpanded ? targetX : DeviceUtils.getScreenWidth(context) - sideMargin;
            endX = isExpanded ?  DeviceUtils.getScreenWidth(context) - sideMargin : targetX;
        }
        ValueAnimator animator = ValueAnimator.ofInt(startX, endX);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(100);
        // Each frame writes x through setPositionX and pushes it with updateView, overriding any
        // position updateLayout set meanwhile.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                setPositionX((int) animation.getAnimatedValue());
                updateView();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // An orientation change that arrived during the slide is applied only now, moving
                // the window to its new-orientation position after the slide.
                if (pendingRelayout) {
                    pendingRelayout = false;
                    updateLayout();
                    updateView();
                }
                if (isPortrait) {
                    iconRight.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
                    iconRight.setBackgroundResource(isExpanded ? R.drawable.arrow_background : 0);
                    labelView.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
                    iconLeft.setVisibility(!isExpanded ? View.VISIBLE : View.INVISIBLE);
                } else {
                    iconRight.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
                    labelView.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
                    iconLeft.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
                    iconLeft.setBackgroundResource(isExpanded ? R.drawable.arrow_background : 0);
                }
                if (isExpanded) {
                    toggleButton.setBackgroundResource(0);
                }
                toggleButton.setClickable(true);
            }
        });
        // Blocked until the end callback, so a second click cannot start an overlapping slide.
        toggleButton.setClickable(false);
        // Opening moves the arrow background from the icons onto the whole button; closing clears
        // the button background in the end callback instead.
        if (!isExpanded) {
            toggleButton.setBackgroundResource(R.drawable.arrow_background);
            iconRight.setBackgroundResource(0);
            iconLeft.setBackgroundResource(0);
        }
        // Set before start, because with animations off the slide ends inside start().
        isAnimating = true;
        animator.start();
    }

    private void applyOrientation(boolean isPortrait) {
        this.isPortrait = isPortrait;
        updateLayout();
        updateVisibility();
        updateBackground();
        // While a slide runs, updateView is skipped because the animator keeps writing x; the end
        // callback redoes the layout.
        if (isAnimating) {
            pendingRelayout = true;
        } else {
            updateView();
        }
    }

    public void setCountText(int count) {
        // The count is passed as a string into the you_too_with_number format resource.
        labelView.setText(context.getString(R.string.you_too_with_number, String.valueOf(count)));
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override public void dismiss() {
        ConfigChangeNotifier.getInstance().removeListener(this);
        // The five-second timer waits while the tab is not showing; show resumes it.
        if (autoToggleAnimator != null) {
            autoToggleAnimator.pause();
        }
        super.dismiss();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        applyOrientation(DeviceUtils.getScreenHeight(context) >= DeviceUtils.getScreenWidth(context));
    }

    @Override public void show() {
        // Orientation is applied before the window is shown, so it appears at the right edge for
        // the current rotation.
        applyOrientation(DeviceUtils.getScreenHeight(context) >= DeviceUtils.getScreenWidth(context));
        ConfigChangeNotifier.getInstance().addListener(this);
        super.show();
        if (firstShow) {
            firstShow = false;
            // toggle once now and toggle back after five seconds unless the user clicks first
            toggleButton.performClick();
            // The 0 to 5 values are never read; the animator only serves as a pausable five-second
            // timer whose end callback collapses the tab.
            autoToggleAnimator = ValueAnimator.ofInt(0, 5);
            autoToggleAnimator.setDuration(5000);
            autoToggleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (!manualToggle) {
                        toggleButton.performClick();
                    }
                }
            });
            autoToggleAnimator.start();
        } else if (autoToggleAnimator != null) {
            autoToggleAnimator.resume();
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == toggleButton.getId()) {
            if (autoToggleAnimator != null) {
                // manualToggle is set before cancel because ValueAnimator.cancel still calls
                // onAnimationEnd, which would otherwise click the button back.
                manualToggle = true;
                autoToggleAnimator.cancel();
                autoToggleAnimator = null;
            }
            isExpanded = !isExpanded;
            updateBackground();
            if (toggleListener != null) {
                toggleListener.onToggle(isExpanded);
            }
            animateToggle(!isExpanded);
        }
    }

    /**
     * Receives the new state right after each flip, before the slide starts.
     */
    public interface ToggleListener {
        void onToggle(boolean isExpanded);
    }
}

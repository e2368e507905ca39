/*
 * Draws a toggle switch from an inflated track and thumb and flips it when clicked. A click passes
 * through an optional ClickInterceptor and the enabled check, then goes to applyChecked.
 * applyChecked either animates the thumb after asking an optional CheckedChangeListener, or jumps
 * straight to the new state. The thumb's travel distance, maxTranslation, is only known after
 * onLayout, so state changes made before the first layout are applied to the thumb there.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.R;

public class RecSwitchButton extends FrameLayout implements View.OnClickListener {
    private View track;
    private View thumb;
    /**
     * Distance the thumb slides between off and on. It stays 0 until onLayout, which makes both
     * thumb-moving methods do nothing before the first layout.
     */
    private float maxTranslation;
    private boolean checked;
    /**
     * Kept so a new state change can cancel a slide that is still running.
     */
    private ObjectAnimator thumbAnimator;
    /**
     * Passed to the listener so one listener can tell several switches apart. It starts as the
     * view's id at construction and can be replaced with setActionId.
     */
    private int actionId;
    private CheckedChangeListener checkedListener;
    private ClickInterceptor clickInterceptor;

    public RecSwitchButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
       // Inflated without attaching and then added with addView at the end of this method, so the
       // layout becomes the single child of this FrameLayout.
       View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rec_switch_button,this,false);
        track = view.findViewById(R.id.switch_track);
        thumb = view.findViewById(R.id.switch_thumb);
        // The thumb gets its own click handler because a clickable thumb would otherwise consume
        // taps on it before they reach the frame.
        thumb.setOnClickListener(this);

        actionId = getId();
        setOnClickListener(this);
        addView(view);
    }


    /**
     * Slides the thumb for 250 ms from wherever it currently sits to the on or off end. The
     * colours are swapped in onAnimationStart, so they change as the thumb starts moving.
     */
    private void animateThumb(final boolean checked) {
        if (maxTranslation != 0) {
            float pos = checked ? maxTranslation : 0;
            thumbAnimator = ObjectAnimator.ofFloat(thumb, TRANSLATION_X, pos).setDuration(250);
            thumbAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setSwitchResource(checked);
                }
            });
            thumbAnimator.start();
        }
    }


    private void setSwitchResource(boolean checked) {
        track.setBackgroundResource(checked ? R.drawable.rec_switch_track_on_bg : R.drawable.rec_switch_track_bg);
        thumb.setBackgroundResource(checked ? R.drawable.rec_switch_thumb_on_bg : R.drawable.rec_switch_thumb_bg);
    }

    private void setThumbToCheckedState(boolean checked) {
        if (maxTranslation != 0) {
            float pos = checked ? maxTranslation : 0;
            thumb.setTranslationX(pos);
        }
    }

    public boolean getCheckStatus() {
        return checked;
    }

    /**
     * With animate true the change is animated and the listener is asked first. With animate false
     * it jumps straight to the new state and no listener is called.
     */
    public void applyChecked(boolean checked, boolean animate) {
        // Asking for the current state does nothing, so no listener call and no animation.
        if (this.checked != checked) {
            if (thumbAnimator != null && thumbAnimator.isStarted()) {
                thumbAnimator.cancel();
            }

            if (animate) {
                if (checkedListener == null) {
                    animateThumb(checked);
                } else if (checkedListener.onChanged(actionId, !this.checked)) {
                    animateThumb(checked);
                } else {
                    return;
                }
            } else {
                setThumbToCheckedState(checked);
                setSwitchResource(checked);
            }
            // Recorded even when animateThumb did nothing because there was no layout yet.
            // onLayout then moves the thumb to match.
            this.checked = checked;
        }
    }

    @Override
    public void onClick(View v) {
        // A true result from the interceptor, or a disabled view, swallows the click before any
        // state or listener is touched.
        if ((clickInterceptor != null && clickInterceptor.intercept(checked)) || !isEnabled()) {
            return;
        }
        applyChecked(!checked, true);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    public void setClickInterceptor(ClickInterceptor interceptor) {
        clickInterceptor = interceptor;
    }

    /**
     * Programmatic change that skips both the animation and the listener.
     */
    public void setChecked(boolean checked) {
        applyChecked(checked, false);
    }

    /**
     * Mirrored onto the thumb because it has its own click listener and would otherwise still
     * respond while the frame is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        thumb.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        thumb.setClickable(clickable);
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a 100 px wide switch with a 40 px thumb gives a travel of 60 px.
        maxTranslation = getWidth() - thumb.getWidth();

        // set switch to be on state if checked
        if (maxTranslation != 0 && checked) {
            thumb.setTranslationX(maxTranslation);
            setSwitchResource(checked);
        }
    }

    /**
     * Returning true lets the animated change go ahead, and false cancels it.
     */
    public interface CheckedChangeListener {
        boolean onChanged(int actionId, boolean checked);

    }

    /**
     * Receives the current state. Returning true consumes the click so the switch does not toggle.
     */
    public interface ClickInterceptor {
        boolean intercept(boolean checked);
    }
}

/*
 * Gives a CardView press feedback. The card scales down to 0.9 when a touch starts and back to 1
 * when it ends or is cancelled. Two ValueAnimators share the current scale field, and each cancels
 * the other before it starts. Touch events are only observed, then passed on unchanged.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

public class TouchCardView extends CardView {
    private ValueAnimator touchUpAnim;
    private ValueAnimator touchDownAnim;
    /**
     * Current scale, shared by both animators. Each new animation starts from it, so reversing
     * mid-press continues from the present size instead of jumping.
     */
    private float scale = 1f;

    public TouchCardView(@NonNull Context context) {
        super(context);
    }

    public TouchCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void touchDown() {
        // Stops a running release animation so its updates don't fight the press animation over
        // scale.
        if (touchUpAnim != null) {
            touchUpAnim.cancel();
        }

        // 80 ms from the current scale down to 0.9. For example, pressing again while the card is
        // back at 0.95 shrinks from 0.95.
        touchDownAnim = ValueAnimator.ofFloat(scale, 0.9f);
        touchDownAnim.setDuration(80);
        touchDownAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        touchDownAnim.start();
    }

    /**
     * Mirror of touchDown. It returns the card to full size from whatever scale it currently has.
     */
    private void touchUp() {
        if (touchDownAnim != null) {
            touchDownAnim.cancel();
        }

        touchUpAnim = ValueAnimator.ofFloat(scale, 1f);
        touchUpAnim.setDuration(80);
        touchUpAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        touchUpAnim.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction is compared without masking, so only plain down, up and cancel trigger the
        // animations, and move events leave the scale unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchUp();
                break;
        }
        // Always delegates, so children and click handling still receive the event and the press
        // animation does not change what is consumed.
        return super.dispatchTouchEvent(ev);
    }
}

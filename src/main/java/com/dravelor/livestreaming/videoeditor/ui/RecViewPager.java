/*
 * Extends ViewPager with two switches. One turns swiping off; the other sizes the pager's height
 * to its tallest page. Both touch overrides read the isScrollable flag. onMeasure reads
 * isWrapContent on each pass, so either setter takes effect on the next touch or layout.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class RecViewPager extends ViewPager {
    /**
     * When false, both touch overrides return false without calling ViewPager. The pager then
     * never starts a drag and leaves touches to its children and parents.
     */
    private boolean isScrollable = true;
    private boolean isWrapContent = false;

    public RecViewPager(Context context) {
        super(context);
    }

    public RecViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return this.isScrollable && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return this.isScrollable && super.onTouchEvent(event);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    public void setScrollable(boolean scrollable) {
        this.isScrollable = scrollable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // decide the height of viewpager according to the tallest child
        if (isWrapContent) {
            int height = 0;
            // Only pages currently attached as children are measured. These are the current page
            // plus any offscreen pages the pager keeps alive, so the height can change as the user
            // moves between pages.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                // Measuring with an unspecified height lets each page report its natural height.
                // Example: pages of 300 and 450 px make the pager exactly 450 px tall.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }

            // With no children, or only zero-height ones, the parent's original height spec is
            // kept.
            if (height != 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setWrapContent(boolean wrapContent) {
        this.isWrapContent = wrapContent;
    }
}

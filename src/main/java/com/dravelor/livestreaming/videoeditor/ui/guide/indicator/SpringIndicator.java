/*
 * Draws a row of tabs for a ViewPager with a stretching blob that follows page scrolling. Nothing
 * is built until setViewPager, which adds the indicator view, then the tab container above it,
 * then one tab per adapter page, and then registers a page listener. The pager must already have
 * an adapter. While a page scrolls, the listener moves and resizes the indicator's head and foot
 * points between neighbouring tab centres, and seeks a colour animation when a colour array is
 * set. onLayout snaps both points onto the current tab.
 */
package com.dravelor.livestreaming.videoeditor.ui.guide.indicator;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dravelor.livestreaming.videoeditor.R;

import java.util.ArrayList;
import java.util.List;

public class SpringIndicator extends FrameLayout {

    private int tabMargin;
    private int tabSize;
    private int tabBackgroundRes;
    private int indicatorColorRes;
    private int colorsArrayRes;
    private float maxRadius;
    private float minRadius;
    private float radiusDelta;
    private float springFactor = 0.5f;
    private float pivotRatio = 0.6f;
    /**
     * tailStart is taken from pivotRatio at construction. With pivotRatio 0.6, the head reaches
     * the next tab at offset 0.6 and the foot starts leaving at 0.4, so both ends move between
     * those offsets.
     */
    private float tailStart = 1f - pivotRatio;
    private IndicatorView indicatorView;
    private ViewPager viewPager;
    private List<ImageView> tabs;
    private LinearLayout tabContainer;
    private ObjectAnimator colorAnimator;
    private int[] colors;

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * The indicator is added first, so the tab container added after it draws on top.
     */
    private void addIndicatorView() {
        indicatorView = new IndicatorView(getContext());
        if (indicatorColorRes != 0)
            indicatorView.setIndicatorColor(getResources().getColor(indicatorColorRes));
        addView(indicatorView);
    }

    private void addTabContainer() {
        tabContainer = new LinearLayout(getContext());
        tabContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setGravity(Gravity.CENTER);
        addView(tabContainer);
    }

    private void createTabs() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabSize, tabSize);
        // The margin is applied on both sides, so neighbouring tabs sit 2 × tabMargin apart.
        lp.setMargins(tabMargin, 0, tabMargin, 0);
        lp.gravity = Gravity.CENTER;
        tabs = new ArrayList<>();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            if (tabBackgroundRes != 0)
                tab.setBackgroundResource(tabBackgroundRes);
            tab.setLayoutParams(lp);
            tabs.add(tab);
            tabContainer.addView(tab);
        }
    }

    private void createColorAnimator() {
        // The animator drives indicatorView's indicatorColor property through the colors array.
        // Its 3000 ms duration matches the 3000f scale used in onPageScrolled.
        colorAnimator = ObjectAnimator.ofInt(indicatorView,"indicatorColor",colors);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(3000);
    }

    private void updateIndicatorPosition(){
        // Uses the tab's laid-out position, so it gives a useful result only after layout.
        View tab = tabs.get(viewPager.getCurrentItem());

        indicatorView.getHeadPoint().setX(tab.getX() + tab.getWidth() / 2);
        indicatorView.getHeadPoint().setY(tab.getY() + tab.getHeight() / 2);
        indicatorView.getFootPoint().setX(tab.getX() + tab.getWidth() / 2);
        indicatorView.getFootPoint().setY(tab.getY() + tab.getHeight() / 2);
        indicatorView.refresh();
    }

    private float getTabGap(int position){
        // This is the current tab's x minus the next tab's x, which is negative in a left-to-right
        // row. For x values 100 and 140 it gives -40, so subtracting factor × gap moves a point
        // right.
        return tabs.get(position).getX() - tabs.get(position + 1).getX();
    }

    private float getTabCenter(int position){
        return tabs.get(position).getX() + tabs.get(position).getWidth() / 2;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SpringIndicator);
        // Missing attributes keep the field defaults.
        tabBackgroundRes = ta.getResourceId(R.styleable.SpringIndicator_siBackground, tabBackgroundRes);
        indicatorColorRes = ta.getResourceId(R.styleable.SpringIndicator_siColor, indicatorColorRes);
        colorsArrayRes = ta.getResourceId(R.styleable.SpringIndicator_siColors, 0);
        tabMargin = ta.getDimensionPixelSize(R.styleable.SpringIndicator_siGap, tabMargin);
        tabSize = ta.getDimensionPixelSize(R.styleable.SpringIndicator_siItemSize, tabSize);
        maxRadius = ta.getDimension(R.styleable.SpringIndicator_siRadiusMax, maxRadius);
        minRadius = ta.getDimension(R.styleable.SpringIndicator_siRadiusMin, minRadius);
        ta.recycle();

        if (colorsArrayRes != 0){
            colors = getResources().getIntArray(colorsArrayRes);
        }

        // Computed after both radii are read, so it reflects the attribute values.
        radiusDelta = maxRadius - minRadius;
    }

    private void setupViews() {
        addIndicatorView();
        addTabContainer();
        createTabs();
    }

    /**
     * The animator is created on the first seek, once colors is known to be set.
     */
    private void seekColorAnimation(long pos) {
        if (colorAnimator == null)
            createColorAnimator();
        colorAnimator.setCurrentPlayTime(pos);
    }

    private void addPageListener() {
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (position < tabs.size() - 1) {

                    // The head stays at minRadius until offset 0.5, then grows linearly to
                    // maxRadius at 1. At offset 0.75 it is minRadius plus half of radiusDelta.
                    indicatorView.getHeadPoint().setRadius(positionOffset < 0.5f ? minRadius
                            : (positionOffset - 0.5f) / 0.5f * radiusDelta + minRadius);
                    if (positionOffset < 0.5f) {
                        // The foot shrinks from maxRadius at offset 0 to minRadius at 0.5. At
                        // offset 0.25 it is minRadius plus half of radiusDelta.
                        indicatorView.getFootPoint().setRadius((1 - positionOffset / 0.5f) * radiusDelta + minRadius);
                    } else {
                        indicatorView.getFootPoint().setRadius(minRadius);
                    }

                    float headFactor;
                    if (positionOffset < pivotRatio) {
                        // This atan curve maps offset 0 to 0 and pivotRatio to 1. At offset 0.3
                        // the argument is 0.3/0.6 × 0.5 × 2 − 0.5 = 0, giving
                        // atan(0.5)/(2·atan(0.5)) = 0.5.
                        double atanUpper = Math.atan((positionOffset / pivotRatio) * springFactor * 2 - springFactor) + Math.atan(springFactor);
                        double atanLower = 2 * Math.atan(springFactor);
                        headFactor = (float) (atanUpper / atanLower);
                    } else {
                        headFactor = 1f;
                    }
                    indicatorView.getHeadPoint().setX(getTabCenter(position) - headFactor * getTabGap(position));

                    float footFactor;
                    if (positionOffset > tailStart) {
                        // This is the same curve rescaled to run from tailStart to 1, so the foot
                        // trails the head.
                        double atanUpper = Math.atan(((positionOffset - tailStart) / (1 - tailStart)) * springFactor * 2 - springFactor) + Math.atan(springFactor);
                        double atanLower = 2 * Math.atan(springFactor);
                        footFactor = (float) (atanUpper / atanLower);
                    } else {
                        footFactor = 0f;
                    }
                    indicatorView.getFootPoint().setX(getTabCenter(position) - footFactor * getTabGap(position));

                    // An offset of exactly 0 means the pager rests on a page, so both points are
                    // drawn at full size.
                    if (positionOffset == 0f) {
                        indicatorView.getHeadPoint().setRadius(maxRadius);
                        indicatorView.getFootPoint().setRadius(maxRadius);
                    }
                } else {
                    // The last page has no next tab, so both points sit on its centre at full
                    // radius.
                    indicatorView.getHeadPoint().setX(getTabCenter(position));
                    indicatorView.getFootPoint().setX(getTabCenter(position));
                    indicatorView.getHeadPoint().setRadius(maxRadius);
                    indicatorView.getFootPoint().setRadius(maxRadius);
                }

                if (colorsArrayRes != 0){
                    // Maps overall scroll progress onto the 3000 ms animation. With 4 pages,
                    // position 1 at offset 0.5 gives 1.5 / 4 × 3000 = 1125 ms.
                    int offset = (int) (((position + positionOffset) / viewPager.getAdapter().getCount()) * 3000f);
                    seekColorAnimation(offset);
                }

                // postInvalidate asks for the indicator to be redrawn with the new point values.
                indicatorView.postInvalidate();
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    public List<ImageView> getTabs() {
        return tabs;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // super runs first so the tabs have their new positions before the points are re-centred
        // on them.
        super.onLayout(changed, left, top, right, bottom);

        if (changed){
            updateIndicatorPosition();
        }

    }

    /**
     * Builds the views and the listener, so call this once the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        setupViews();
        addPageListener();
    }
}

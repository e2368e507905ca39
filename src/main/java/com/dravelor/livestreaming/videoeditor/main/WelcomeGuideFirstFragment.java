/*
 * Builds the first welcome-guide page: a centre marker on the right edge and four menu buttons
 * fanned in a half circle to its left, each with a text label. Every position is computed from the
 * root FrameLayout's size, so placement waits for a layout pass when that size is still zero. Each
 * child is then added with absolute margins. Tapping anywhere on the root asks the hosting
 * WelcomeActivity to show the next page.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.WelcomeActivity;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.util.Logger;

public class WelcomeGuideFirstFragment extends Fragment {
    /**
     * Degrees between neighbouring menu buttons on the arc.
     */
    public static final int ANGLE_BETWEEN_ITEM = 44;

    private int mRadius;
    private int mHeight;
    private int mMarginCenter;
    private int mWidth;
    private int mMenuSize;
    private FrameLayout mRootContainer;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Converts dp to pixels, rounding to the nearest pixel with +0.5. At density 1.5 the 40,
        // 68 and 12 dp values become 60, 102 and 18 pixels.
        this.mMenuSize = (int) ((40.0f * getResources().getDisplayMetrics().density) + 0.5f);
        this.mRadius = (int) ((68.0f * getResources().getDisplayMetrics().density) + 0.5f);
        this.mMarginCenter = (int) ((12.0f * getResources().getDisplayMetrics().density) + 0.5f);
        this.mRootContainer = view.findViewById(R.id.guide_root);
        this.mRootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a WelcomeActivity host can page forward; any other host ignores the tap.
                FragmentActivity activity = getActivity();
                if (activity instanceof WelcomeActivity) {
                    ((WelcomeActivity) activity).nextPager();
                }
            }
        });
        this.mWidth = this.mRootContainer.getWidth();
        this.mHeight = this.mRootContainer.getHeight();
        // Before the first layout the root reports zero size, and every position below is derived
        // from that size, so placement is deferred to the first global layout.
        if (this.mWidth == 0 || this.mHeight == 0) {
            this.mRootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps later layout passes from adding the views
                    // again.
                    mRootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mWidth = mRootContainer.getWidth();
                    mHeight = mRootContainer.getHeight();
                    addGuideFloatingView();
                }
            });
        } else {
            addGuideFloatingView();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_guide_first, viewGroup, false);
    }

    private void addGuideFloatingView() {
        Logger.log("Welcome", "mWidth = " + this.mWidth + ", mHeight = " + this.mHeight);
        addCenterFloatView();
        addMenuLayout();
    }

    /**
     * Places the centre view flush with the right edge and centred vertically, with left = width −
     * size and top = height/2 − size/2.
     */
    private void addCenterFloatView() {
        int menuSize = getResources().getDimensionPixelSize(R.dimen.guide_center_size);
        View centerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_guide_center, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(menuSize, menuSize);
        params.leftMargin = this.mWidth - menuSize;
        params.topMargin = (this.mHeight / 2) - (menuSize / 2);
        this.mRootContainer.addView(centerView, params);
    }

    /**
     * The arc is centred at (width − mMarginCenter, height/2). With four items the start offset is
     * (180 − 3 × 44) / 2 = 24, giving angles of 114, 158, 202 and 246 degrees. These are symmetric
     * about 180, so the fan opens to the left with the first item at the top. At density 2 on a
     * 1080 × 1920 root, the centre is (1056, 960) and the first button's centre lands at (1000,
     * 835).
     */
    private void addMenuLayout() {
        MenuAction[] menuItems = new MenuAction[]{MenuAction.START_RECORDER, MenuAction.GO_HOME, MenuAction.SETTINGS, MenuAction.LIVE_STREAM};
        int marginLeft = this.mWidth - this.mMarginCenter;
        int marginTop = this.mHeight / 2;
        float degree = ((float) (180 - ((menuItems.length - 1) * ANGLE_BETWEEN_ITEM))) / 2.0f;
        for (int i = 0; i < menuItems.length; i++) {
            MenuAction item = menuItems[i];
            View menuButton = getMenuButton(item);
            View textView = getTextView(item.labelId);
            Point point = getPointOnCircle(marginLeft, marginTop, ((float) ((i * ANGLE_BETWEEN_ITEM) + 90)) + degree, this.mRadius);
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(this.mMenuSize, this.mMenuSize);
            // The margins put the button's centre on the arc point.
            layoutParam.leftMargin = point.x - (this.mMenuSize / 2);
            layoutParam.topMargin = point.y - (this.mMenuSize / 2);
            this.mRootContainer.addView(menuButton, layoutParam);
            // Measuring with unspecified specs gives the label's natural size before it is
            // attached, which the placement below needs.
            textView.measure(0, 0);
            int width = textView.getMeasuredWidth();
            int textHeight = textView.getMeasuredHeight();
            FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The label's right edge sits mMarginCenter to the left of the button's left edge, so
            // its left margin is that edge minus the measured width.
            textParam.leftMargin = (point.x - (this.mMenuSize / 2)) - this.mMarginCenter;
            textParam.leftMargin -= width;
            // Labels sit left of their button: the first ends at the button's centre line,
            // the last starts there, the others are centred on it
            int textTopMargin = point.y;
            if (i == 0) {
                textTopMargin -= textHeight;
            } else if (i != menuItems.length - 1) {
                textTopMargin -= textHeight / 2;
            }
            textParam.topMargin = textTopMargin;
            this.mRootContainer.addView(textView, textParam);
        }
    }

    /**
     * Converts polar to screen coordinates, truncating toward zero. y is subtracted because screen
     * y grows downward, so angles between 0 and 180 land above the centre.
     */
    private Point getPointOnCircle(int centerX, int centerY, float angle, int radius) {
        Point point = new Point();
        double radian = Math.toRadians(angle);
        point.x = (int) (centerX + radius * Math.cos(radian));
        point.y = (int) (centerY - radius * Math.sin(radian));
        return point;
    }

    /**
     * Each button carries its MenuAction as its view tag and shows that action's icon.
     */
    private View getMenuButton(MenuAction menuItem) {
        View menuButton = LayoutInflater.from(getContext()).inflate(R.layout.layout_guide_menu_item, null);
        menuButton.setTag(menuItem);
        ImageView iconView = menuButton.findViewById(R.id.guide_menu_icon);
        iconView.setImageResource(menuItem.iconId);
        return menuButton;
    }

    /**
     * Labels are 16 sp, right-aligned, and cut to two lines with a trailing ellipsis.
     */
    private View getTextView(int res) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = new RecTextView(getContext());
        tv.setTextSize(16.0f);
        tv.setTextColor(getResources().getColor(R.color.guide_label));
        tv.setLayoutParams(params);
        tv.setText(res);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.RIGHT);
        return tv;
    }

    private void updateButtonLayoutParams(View view, Point point) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = point.x - (this.mMenuSize / 2);
        params.topMargin = point.y - (this.mMenuSize / 2);
        view.setLayoutParams(params);
    }

    private void updateButtonPosition() {
        int marginLeft = this.mWidth - this.mMarginCenter;
        int marginTop = this.mHeight / 2;
        FrameLayout view = this.mRootContainer;
        float degree = ((float) (180 - ((view.getChildCount() - 1) * ANGLE_BETWEEN_ITEM))) / 2.0f;
        for (int i = 0; i < this.mRootContainer.getChildCount(); i++) {
            View child = this.mRootContainer.getChildAt(i);
            updateButtonLayoutParams(child, getPointOnCircle(marginLeft, marginTop, ((float) ((i * ANGLE_BETWEEN_ITEM) + 90)) + degree, this.mRadius));
        }
    }
}

/*
 * Keeps one flag, mBarsVisible, in step with two optional views and the decor view's system UI
 * flags. toggleBars flips between hideNavigationBar and showNavigationBar, and each of those sets
 * the flag, both views and the flags together. Subclasses register their bars through the two
 * setters; an unset bar is skipped.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.graphics.Color;
import android.view.View;

/**
 * Full-screen viewer base: a top action bar and a bottom option bar that are shown and hidden
 * together with the system bars.
 */
public abstract class BasePreviewActivity extends BaseActivity {
    private View mActionBarLayout;
    private View mOptionLayout;
    /**
     * Starts true, so the first toggleBars hides the bars.
     */
    private boolean mBarsVisible = true;

    @Override
    public void onCreateInit() {
        // A subclass that overrides onCreateInit must call super to keep this black backdrop.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    public void setActionBarLayout(View view) {
        mActionBarLayout = view;
    }

    public void setOptionLayout(View view) {
        mOptionLayout = view;
    }

    /**
     * Toggles the bars.
     */
    public void toggleBars() {
        if (mBarsVisible) {
            hideNavigationBar();
        } else {
            showNavigationBar();
        }
    }

    public void hideNavigationBar() {
        mBarsVisible = false;
        setBarsVisibility(View.GONE);
        // LAYOUT_STABLE stays set, so the layout does not jump as the system bars come and go.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void showNavigationBar() {
        mBarsVisible = true;
        setBarsVisibility(View.VISIBLE);
        // Dropping HIDE_NAVIGATION and FULLSCREEN brings both system bars back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void setBarsVisibility(int visibility) {
        if (mActionBarLayout != null) {
            mActionBarLayout.setVisibility(visibility);
        }
        if (mOptionLayout != null) {
            mOptionLayout.setVisibility(visibility);
        }
    }
}

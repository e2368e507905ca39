package com.dravelor.livestreaming.videoeditor.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: an activity that finishes in onPreCreateInit gets no layout; the others
 * get getLayout(), their views bound through their _ViewBinding, the bar colours, then onCreateInit.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayout();

    public abstract void onCreateInit();

    /** True when the activity has already done its work (and finished): nothing more is set up. */
    protected boolean onPreCreateInit() {
        return false;
    }

    public int getNavigationBarColor() {
        return Color.BLACK;
    }

    protected int getStatusBarColor() {
        return Color.BLACK;
    }

    /** True to draw the layout under a transparent status bar. */
    protected boolean isDrawStatus() {
        return false;
    }

    protected void applyBarColors() {
        Window window = getWindow();
        if (isDrawStatus()) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.setStatusBarColor(getStatusBarColor());
        }
        window.setNavigationBarColor(getNavigationBarColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onPreCreateInit()) {
            return;
        }
        setContentView(getLayout());
        ButterKnife.bind(this);
        applyBarColors();
        onCreateInit();
    }
}

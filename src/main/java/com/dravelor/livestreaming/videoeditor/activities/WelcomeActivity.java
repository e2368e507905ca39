/*
 * Two-page onboarding screen. A pager shows the two guide fragments, a spring indicator tracks the
 * current page, and nextPager lets the first page advance to the second. When the activity is
 * destroyed, it records that the first launch is over and tells RecService to attach its floating
 * control.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.main.WelcomeGuideFirstFragment;
import com.dravelor.livestreaming.videoeditor.main.WelcomeGuideSecondFragment;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;
import com.dravelor.livestreaming.videoeditor.ui.guide.indicator.SpringIndicator;

public class WelcomeActivity extends BaseActivity {


    public static void startWelcomeActivity(Context context) {
        Intent starter = new Intent(context, WelcomeActivity.class);
        context.startActivity(starter);
    }

    @BindView(R.id.view_pager)
    RecViewPager mViewPager;
    @BindView(R.id.spring_indicator)
    SpringIndicator mSpringIndicator;

    @Override
    public int getLayout() {
        return R.layout.activity_welcome;
    }

    @Override
    public void onCreateInit() {
        mViewPager.setAdapter(new WelcomeAdapter(getSupportFragmentManager()));
        mSpringIndicator.setViewPager(mViewPager);
    }

    public void nextPager() {
        // Only moves forward from page 0; calls made on the second page do nothing.
        if (mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, so the flag is cleared even if the user leaves before reaching
        // the second page.
        SettingsStore.INSTANCE.putBoolean("first_time_open", false);
        RecService.sendCommand(this, "RecService.CMD_ATTACH_FLOAT_CENTER");
        super.onDestroy();
    }

    /**
     * Creates a fresh fragment for each position the pager requests; any position other than 0
     * gets the second guide.
     */
    public class WelcomeAdapter extends FragmentPagerAdapter {

        public WelcomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new WelcomeGuideFirstFragment();
            } else {
                return new WelcomeGuideSecondFragment();
            }
        }
    }
}

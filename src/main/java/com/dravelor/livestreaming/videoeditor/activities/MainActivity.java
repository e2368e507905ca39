/*
 * Runs the app's home screen: a three-page pager of video, picture and settings pages tied to an
 * icon-only tab bar, plus a record button that asks a background recording service to start or
 * stop. Setup binds to that service and registers this activity as its listener, so the service's
 * state and duration callbacks drive the record button; onDestroy removes the listener and
 * unbinds. Setup also loads a popup ad, an exit dialog shown on back press and a trigger-button
 * ad. onResume counts resumes in persistent settings to decide when the popup ad is shown. Static
 * helpers start the screen plainly, as a first launch that opens the welcome screen, or through a
 * pending intent that brings an existing instance to the top.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;
import com.android.library.admatrix.template.TemplateStyle;
import com.android.library.admatrix.trigger.TriggerAds;
import com.android.library.admatrix.ui.ExitAdDialog;
import com.android.library.admatrix.ui.PopupAdDialog;
import com.google.android.material.tabs.TabLayout;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.config.AdConfig;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.main.PictureFragment;
import com.dravelor.livestreaming.videoeditor.main.SettingsFragment;
import com.dravelor.livestreaming.videoeditor.main.VideoFragment;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.service.RecServiceListener;
import com.dravelor.livestreaming.videoeditor.service.RecordEvent;
import com.dravelor.livestreaming.videoeditor.ui.HomePageRecView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;

public class MainActivity extends BaseActivity implements RecServiceListener {
    /**
     * Header title for each pager position, read by onPageSelected; its order and length must
     * match the adapter's three pages.
     */
    public static final int[] TAB_TITLES = {R.string.tab_videos, R.string.tab_pictures, R.string.tab_settings};

    @BindView(R.id.tabTitleTV)
    RecTextView mTabTitle;

    @BindView(R.id.tabLayout)
    TabLayout mTabLayout;

    @BindView(R.id.recViewPager)
    RecViewPager mRecViewPager;

    @BindView(R.id.homeRecView)
    HomePageRecView mHomePageRecView;

    /**
     * Null until the binding connects, so any use before onServiceConnected has run must check for
     * null.
     */
    RecService mRecService;

    // ADS
    private PopupAdDialog mPopupAdHouse;
    /**
     * Non-null once initDialogExitAds has run, and from then on onBackPressed shows it instead of
     * leaving.
     */
    private ExitAdDialog mDialogExitWithAdMatrix;
    /**
     * Container for the trigger ad; its visibility follows the trigger ad's load result.
     */
    private View mTriggerButton;
    private ImageView mGifImageView;

    private TriggerAds mTriggerAds;

    /**
     * On connect, registers this activity for state and duration callbacks and sets the button
     * from isRecording(), so a screen opened while a recording is already running shows recording
     * mode at once.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRecService = ((RecService.RecBinder) service).getService();
            if (mRecService != null) {
                mRecService.addServiceListener(MainActivity.this);
                mHomePageRecView.setRecordingMode(mRecService.isRecording());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops callbacks to this activity when the connection to the service is lost.
            if (mRecService != null) {
                mRecService.removeServiceListener(MainActivity.this);
            }
        }
    };

    @Override
    public int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreateInit() {
        // The adapter must be set before setupWithViewPager so the tab layout builds one tab per
        // page; initTabLayout then adds icons to those tabs.
        mRecViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        mTabLayout.setupWithViewPager(mRecViewPager);
        initTabLayout();

        mHomePageRecView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own flag, kept current by onServiceStateChanged, chooses the
                // command; sending goes through a static call, so a tap works even before
                // mRecService is connected.
                if (mHomePageRecView.isRecording()) {
                    RecService.sendCommand(MainActivity.this, "RecService.CMD_STOP_RECORD");
                } else {
                    RecService.sendCommand(MainActivity.this, "RecService.CMD_START_RECORD");
                }
            }
        });

        // BIND_AUTO_CREATE creates the service if it is not running; mRecService is filled later,
        // in the connection callback.
        bindService(new Intent(this, RecService.class), mConnection, BIND_AUTO_CREATE);

        // Set only by startFirstTimeActivity; the welcome screen then opens on top of this one.
        if (getIntent() != null && getIntent().getBooleanExtra("first_time", false)) {
            WelcomeActivity.startWelcomeActivity(MainActivity.this);
        }

        initAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the listener and the binding made in onCreateInit so neither outlives the
        // activity.
        if (mRecService != null) {
            mRecService.removeServiceListener(this);
        }
        // Pairs with the bindService call in onCreateInit.
        unbindService(mConnection);
    }

    @Override
    public void onServiceStateChanged(RecordEvent mode) {
        // Maps service events onto the record button; RECORD_STARTED and RECORD_STOPPED switch its
        // mode, and any other value has no effect. FINISH_SERVICE closes this screen and then
        // stops the service.
        switch (mode)
        {
            case RECORD_STARTED:
                mHomePageRecView.setRecordingMode(true);
                break;
            case RECORD_STOPPED:
                mHomePageRecView.setRecordingMode(false);
                break;
            case FINISH_SERVICE:
                finish();
                stopService(new Intent(MainActivity.this, RecService.class));
                break;
        }
    }

    @Override
    public void onDurationChanged(RecordEvent mode, long duration) {
        // Only RECORD durations update the button; durations reported for any other mode are
        // ignored.
        if (mode == RecordEvent.RECORD)
        {
            mHomePageRecView.setDuration(duration);
        }
    }

    public void setHomeButtonVisibility(boolean visible) {
        mHomePageRecView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getNavigationBarColor() {
        return Color.TRANSPARENT;
    }

    private void initTabLayout() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            // Icons follow pager order 0 to 2; -1 would remain only for a tab index beyond 2,
            // which the adapter's fixed count of 3 does not produce.
            int image = -1;
            switch (i) {
                case 0:
                    image = R.drawable.ic_tab_videos;
                    break;
                case 1:
                    image = R.drawable.ic_tab_pictures;
                    break;
                case 2:
                    image = R.drawable.ic_tab_settings;
                    break;
            }
            mTabLayout.getTabAt(i).setIcon(image);
        }

        // A limit of 3 pages on each side keeps all three fragments alive while swiping, so none
        // of them is destroyed and rebuilt.
        mRecViewPager.setOffscreenPageLimit(3);
        mRecViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                mTabTitle.setText(TAB_TITLES[position]);
                mTabLayout.getTabAt(position).select();
                setHomeButtonVisibility(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Only forwards to the parent, which moves the pager to the tapped tab's position and so
        // triggers onPageSelected.
        TabLayout.ViewPagerOnTabSelectedListener viewPagerOnTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(mRecViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }
        };

        mTabLayout.addOnTabSelectedListener(viewPagerOnTabSelectedListener);

        mTabLayout.setSelectedTabIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
    }

    @Override
    public void onBackPressed() {
        // When the exit dialog exists, back press never leaves directly; leaving happens through
        // the dialog's onExit.
        if (mDialogExitWithAdMatrix != null) {
            mDialogExitWithAdMatrix.show();
        } else {
            super.onBackPressed();
        }
    }

    private void initAd() {
        // Loaded during setup so it can be ready when onResume decides whether to show it.
        mPopupAdHouse = new PopupAdDialog(this);
        mPopupAdHouse.loadAds();

        initDialogExitAds();
        initTriggerAds();
    }

    // ADS
    private void initDialogExitAds() {
        mDialogExitWithAdMatrix = new ExitAdDialog(this);
        mDialogExitWithAdMatrix.setAdUnits(AdUnits.parseDialogUnits(AdConfig.getUnitId(AdConfig.EXIT_DIALOG)));
        // onExit closes the screen; onCancel only dismisses the dialog and stays here.
        mDialogExitWithAdMatrix.setOnExitListener(new ExitAdDialog.OnExitListener() {
            @Override
            public void onExit() {
                finish();
            }

            @Override
            public void onCancel() {
                mDialogExitWithAdMatrix.dismiss();
            }
        });
        mDialogExitWithAdMatrix.loadAds();
    }

    private void initTriggerAds() {
        // initGifImage dereferences both views, so these lookups must come before it.
        mTriggerButton = findViewById(R.id.card_trigger_container);
        mGifImageView = findViewById(R.id.image_view_gif);
        initGifImage();
        mTriggerAds = new TriggerAds(this);
        mTriggerAds.setAdUnits(AdUnits.parseTriggerUnits(AdConfig.getUnitId(AdConfig.TRIGGER)));
        // The trigger button stays visible only after an ad loads; INVISIBLE keeps its layout
        // space when loading fails.
        mTriggerAds.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad() {
                mTriggerButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAdLoaded() {
                mTriggerButton.setVisibility(View.VISIBLE);
            }
        });
        // Each style value is passed as a resource id, not as a resolved color.
        TemplateStyle style = mTriggerAds.getTemplateStyle();
        style.setBackgroundColor(R.color.ad_background);
        style.setCardColor(R.color.ad_card);
        style.setTitleColor(R.color.ad_title);
        style.setHeaderColor(R.color.ad_background);
        style.setBodyColor(R.color.ad_background);
        style.setDividerColor(R.color.ad_divider);
        style.setAppNameColor(R.color.ad_app_name);
        style.setDescriptionColor(R.color.ad_description);
        style.setButtonColor(R.color.ad_button_text);
        style.setButtonBackground(R.drawable.ad_button_bg);
        mTriggerAds.loadAds();
        mTriggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTriggerAds != null) {
                    mTriggerAds.showAd();
                }
            }
        });
    }

    private void initGifImage() {
        mTriggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTriggerAds != null) {
                    mTriggerAds.showAd();
                }
            }
        });

        // The frame animation runs only when the image's background is an AnimationDrawable; any
        // other background stays static.
        if (mGifImageView.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mGifImageView.getBackground()).start();

        }
    }

    // END ADS

    @Override
    protected void onResume() {
        super.onResume();
        // The counter persists across launches. Starting from 0, resumes 1 to 3 raise it to 3; on
        // resume 4 the ad is shown and the counter reset to 0, but only if the ad has loaded,
        // otherwise the counter stays at 3 and every later resume tries again.
        int numberOpen = SettingsStore.INSTANCE.getInt("number_open_popup_ad", 0);
        if (numberOpen >= 3) {
            if (mPopupAdHouse != null && mPopupAdHouse.isAdLoaded()) {
                SettingsStore.INSTANCE.putInt("number_open_popup_ad", 0);
                mPopupAdHouse.show();
            }
        } else {
            SettingsStore.INSTANCE.putInt("number_open_popup_ad", numberOpen + 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public static void startFirstTimeActivity(Context context) {
        // The first_time extra makes onCreateInit open the welcome screen on top.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("first_time", true);
        context.startActivity(intent);
    }

    public static void startMainFromActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void startMainFromOther(Context context) {
        Intent intent = new Intent (context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and removes activities above
        // it; NEW_TASK allows starting from a non-activity context.
        intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Sent through a PendingIntent with request code 2; FLAG_UPDATE_CURRENT replaces the
            // extras of a matching pending intent, and a cancelled one is only logged.
            PendingIntent.getActivity (context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send ();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed three pages; their positions must match TAB_TITLES and the icon order in initTabLayout.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        private MainPagerAdapter (FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount () {
            // Fixed at 3 to match TAB_TITLES and the three icons.
            return 3;
        }

        @Override
        public Fragment getItem (int position) {
            // Each page is built only when the pager first needs it; positions outside 0 to 2
            // return null.
            if (position == 0) {
                return new VideoFragment();
            } else if (position == 1) {
                return new PictureFragment();
            } else if (position == 2) {
                return new SettingsFragment();
            } else {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle (int position) {
            // Tabs show icons only; the page title is shown in mTabTitle instead.
            return "";
        }
    }
}

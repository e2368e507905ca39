/*
 * Walks the app's start-up paths under Robolectric. The splash screen leads to the permission
 * screen, the home screen or RecService commands, depending on permissions, the first-run flag and
 * settings; later tests cover the permission screen, the guide, the home screen's tabs and record
 * button, the exit command and the push-message service. Started activities and services are read
 * back from the shadow application's queues. home() binds a RecService into the service field
 * before building MainActivity, and tests then call onStartCommand on that instance directly.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.activities.RequestPermissionActivity;
import com.dravelor.livestreaming.videoeditor.activities.SplashActivity;
import com.dravelor.livestreaming.videoeditor.activities.WelcomeActivity;
import com.dravelor.livestreaming.videoeditor.host.HostDevice;
import com.dravelor.livestreaming.videoeditor.main.WelcomeGuideFirstFragment;
import com.dravelor.livestreaming.videoeditor.message.MyFCMService;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.HomePageRecView;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;
import com.dravelor.livestreaming.videoeditor.ui.guide.indicator.SpringIndicator;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;

/** Issue 16: the start, the permission screen, the first-run guide, the home screen, push messages. */
public class HomeTest extends AppTest {
    /**
     * Set by home(). Tests that do not call it leave it null.
     */
    private RecService service;

    private void launch() {
        // Creates and sets up a splash screen. Where it leads shows up as started activities and
        // services.
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private String nextCommand() {
        Intent i = shadowOf(app).getNextStartedService();
        // Null when no more services were started. Otherwise it is the command string, which is
        // itself null if the extra is missing.
        return i == null ? null : i.getStringExtra("RecService.Extra");
    }

    /** The home screen as the app starts it, bound to a created RecService. */
    private MainActivity home(Intent intent) {
        service = bindRecService();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return home;
    }

    @Test
    public void freshInstallLandsOnThePermissionScreen() {
        // With no storage and no overlay permission, the splash starts only the permission screen:
        // no other activity and no service command.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        Intent next = nextActivity();
        assertScreen(RequestPermissionActivity.class, next);
        assertNull(nextActivity());
        assertNull(nextCommand());
        Activity screen = Robolectric.buildActivity(RequestPermissionActivity.class, next).setup().get();
        // The overlay step shows first. The storage step stays hidden until overlay drawing is
        // allowed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_overlay_permission_hit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_storage_permission_hit).getVisibility());
    }

    @Test
    public void firstRunOpensHomeWithTheGuideOnTop() {
        // With default settings (a first run), the splash opens home with first_time set and sends
        // no command, and home then opens the guide.
        launch();
        Intent next = nextActivity();
        assertScreen(MainActivity.class, next);
        assertTrue(next.getBooleanExtra("first_time", false));
        assertNull(nextCommand());
        home(next);
        assertScreen(WelcomeActivity.class, nextActivity());
    }

    @Test
    public void laterRunAttachesTheFloatingButtons() {
        // With first_time_open false, the splash sends only the attach-centre command and opens no
        // activity.
        SettingsStore.INSTANCE.putBoolean("first_time_open", false);
        launch();
        assertEquals("RecService.CMD_ATTACH_FLOAT_CENTER", nextCommand());
        assertNull(nextCommand());
        assertNull(nextActivity());

        // screenshot button on, and the service already running: the home screen opens too
        SettingsStore.INSTANCE.putBoolean("setting_screen_shot_float", true);
        // Reports RecService as already running to the ActivityManager shadow.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RecService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        launch();
        // The commands come centre first, then screenshot, and home opens without first_time.
        assertEquals("RecService.CMD_ATTACH_FLOAT_CENTER", nextCommand());
        assertEquals("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT", nextCommand());
        Intent next = nextActivity();
        assertScreen(MainActivity.class, next);
        assertFalse(next.getBooleanExtra("first_time", false));
    }

    @Test
    public void permissionOnboarding() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<RequestPermissionActivity> controller = Robolectric.buildActivity(RequestPermissionActivity.class).setup();
        RequestPermissionActivity screen = controller.get();
        View allow = screen.findViewById(R.id.tv_allow);

        // The first tap sends the user to the system overlay settings for this package.
        allow.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // the user allows it and comes back
        ShadowSettings.setCanDrawOverlays(true);
        // Pause, result, resume mimics coming back from settings. The screen moves on although the
        // result is RESULT_CANCELED, so it goes by the permission state, not the result code.
        controller.pause();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_storage_permission_hit).getVisibility());
        assertFalse(screen.isFinishing());

        // The second tap asks for both storage permissions and records that the storage dialog was
        // shown.
        allow.performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, ask.requestedPermissions.length);
        assertTrue(SettingsStore.INSTANCE.getBoolean("has_permission_storage_dialog", false));
        // a refusal keeps the screen
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        // Once both permissions are granted and reported, the screen finishes.
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        Intent next;
        // Skips started intents that have no component, then expects the splash to be started
        // again.
        do {
            next = nextActivity();
        } while (next != null && next.getComponent() == null);
        assertScreen(SplashActivity.class, next);
    }

    @Test
    public void overlayGrantSeenWhileInTheSettingsAdvancesOnTheMainThread() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        screen.findViewById(R.id.tv_allow).performClick();
        // the system reports the grant on a binder thread
        Throwable[] failure = new Throwable[1];
        // The AppOps mode change runs off the main thread. Any exception raised on that thread
        // during the change lands in failure and fails the assert.
        Thread binder = new Thread(() -> shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED));
        binder.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        binder.start();
        binder.join();
        assertNull(failure[0]);
        // The storage step appears only after the main looper runs, so the screen's update is
        // posted there.
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_storage_permission_hit).getVisibility());
    }

    @Test
    public void firstRunGuide() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity guide = controller.get();
        idle();
        RecViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((SpringIndicator) guide.findViewById(R.id.spring_indicator)).getTabs().size());
        // A second indicator built with empty attributes and bound to the same pager also gets two
        // tabs.
        SpringIndicator uncoloured = new SpringIndicator(guide, Robolectric.buildAttributeSet().build());
        uncoloured.setViewPager(pager);
        assertEquals(2, uncoloured.getTabs().size());
        assertTrue(guide.getSupportFragmentManager().getFragments().get(0) instanceof WelcomeGuideFirstFragment);

        // Tapping the guide root moves the pager to page 1.
        guide.findViewById(R.id.guide_root).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Start finishes the guide, but the attach command and first_time_open=false appear only
        // after destroy.
        guide.findViewById(R.id.guide_start).performClick();
        assertTrue(guide.isFinishing());
        assertNull(nextCommand());
        controller.destroy();
        assertFalse(SettingsStore.INSTANCE.getBoolean("first_time_open", true));
        assertEquals("RecService.CMD_ATTACH_FLOAT_CENTER", nextCommand());
    }

    @Test
    public void homeScreenTabsAndRecordButton() throws InterruptedException {
        MainActivity home = home(new Intent(app, MainActivity.class));
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        TextView title = home.findViewById(R.id.tabTitleTV);
        HomePageRecView record = home.findViewById(R.id.homeRecView);
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.tab_videos, R.string.tab_pictures, R.string.tab_settings};
        // The record button is visible only on tab 0 (videos). Each tab shows an icon and sets the
        // title text.
        for (int i = 2; i >= 0; i--) {
            tabs.getTabAt(i).select();
            idle();
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertEquals(app.getString(titles[i]), title.getText().toString());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, record.getVisibility());
        }

        // Countdown 0 and audio off. The commands left in the queue are then drained so the next
        // started service comes from the record click.
        SettingsStore.INSTANCE.putInt("setting_countdown", 0);
        SettingsStore.INSTANCE.putBoolean("setting_record_audio", false);
        while (nextCommand() != null) ;
        record.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("RecService.CMD_START_RECORD", start.getStringExtra("RecService.Extra"));
        // The service gets the command directly. Consent goes through FakeActivity, whose intent
        // is found by skipping other started activities.
        service.onStartCommand(start, 0, 1);
        Intent consent;
        do {
            consent = nextActivity();
        } while (!FakeActivity.class.getName().equals(consent.getComponent().getClassName()));
        // Answering yes to screen capture starts recording.
        assertTrue(HostDevice.answerScreenCapture(Robolectric.buildActivity(FakeActivity.class, consent).setup().get(), true));
        waitUntil("recording", 5000, record::isRecording);
        TextView time = (TextView) record.getChildAt(1);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The timer shows but is empty at first. After a second of real time and a second of
        // looper time it reads 00:01 to 00:09.
        assertEquals("", time.getText().toString());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:0[1-9]"));

        // A second click sends stop. Once that is handled, recording ends and the timer hides.
        record.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("RecService.CMD_STOP_RECORD", stop.getStringExtra("RecService.Extra"));
        service.onStartCommand(stop, 0, 2);
        waitUntil("stopped", 5000, () -> !record.isRecording());
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    public void finishServiceClosesTheHomeScreen() {
        MainActivity home = home(new Intent(app, MainActivity.class));
        // a home screen closed earlier, as by a rotation, no longer hears the service
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        closed.destroy();
        // The exit command finishes the live home screen but not the destroyed one, and stops
        // RecService.
        service.onStartCommand(new Intent(app, RecService.class).putExtra("RecService.Extra", "RecService.CMD_NOTI_EXIT"), 0, 1);
        assertTrue(home.isFinishing());
        assertFalse(closed.get().isFinishing());
        assertEquals(RecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageAndNewTokenReachTheService() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The FCM messaging action resolves to MyFCMService in this package.
        ResolveInfo target = app.getPackageManager().resolveService(message, 0);
        assertEquals(MyFCMService.class.getName(), target.serviceInfo.name);

        message.putExtra("title", "Weekend sale on themes").putExtra("body", "Open TOP Recorder to see the new looks");
        // A message with a title and a body posts a notification whose tap intent opens the
        // splash.
        Robolectric.buildService(MyFCMService.class, message).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Weekend sale on themes", shadowOf(shown).getContentTitle());
        assertEquals("Open TOP Recorder to see the new looks", shadowOf(shown).getContentText());
        assertScreen(SplashActivity.class, shadowOf(shown.contentIntent).getSavedIntent());

        Robolectric.buildService(MyFCMService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-42")).create().startCommand(0, 2);
        // The token line is the second FcmService log entry, index 1.
        ShadowLog.LogItem token = ShadowLog.getLogsForTag("FcmService").get(1);
        assertEquals(Log.INFO, token.type);
        assertEquals("new token t-42, subscribed to top_recorder", token.msg);
    }
}

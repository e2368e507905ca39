/*
 * Tests the recording service through the commands the app sends, the floating overlay windows it
 * attaches, its notification buttons, and listeners that bind to it. deliver plays the system's
 * part: it drains queued start intents into one ServiceController, created from the first intent,
 * with a rising start id. Touches are built in screen coordinates and shifted by each overlay
 * window's layout position, and run advances the main looper clock in fixed steps so animations
 * and timers fire. Recording goes through the capture consent on FakeActivity, answered by
 * HostDevice. awaitStopped clears the broadcast list once the video is announced, so later waits
 * only see new broadcasts.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.TwitchLoginActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.YoutubeLoginActivity;
import com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView;
import com.dravelor.livestreaming.videoeditor.floating3.DimWindowView;
import com.dravelor.livestreaming.videoeditor.floating3.FloatMenuView;
import com.dravelor.livestreaming.videoeditor.floating3.ScreenShotFloatView;
import com.dravelor.livestreaming.videoeditor.host.HostDevice;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.receiver.RecReceiver;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.service.RecServiceListener;
import com.dravelor.livestreaming.videoeditor.service.RecordEvent;
import com.dravelor.livestreaming.videoeditor.settings.dialog.ToggleListDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.SharePlatformDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecServiceTest extends AppTest {
    /**
     * Null until deliver builds the service from the first start intent; every later start goes
     * through the same controller.
     */
    private ServiceController<RecService> service;
    /**
     * Pre-incremented before each start, so the first start has id 1.
     */
    private int startId;

    /** Sends the command as the app does and hands the service every start intent sent meanwhile. */
    private RecService command(String cmd) {
        RecService.sendCommand(app, cmd);
        deliver();
        return service.get();
    }

    /** The system's part: the start intents the app or its receiver sent reach the service. */
    private void deliver() {
        idle();
        Intent intent;
        // Reads the queue again after each idle, so starts sent while a command is handled reach
        // the service in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RecService.class, intent).create();
            }
            // Flags are 0; the service sees each intent as a fresh start with the next id.
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    private static void run(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the screen at raw (x, y) over the overlay window v. */
    private static void touch(View v, long down, int action, float x, float y) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Shifts raw screen coordinates into the window's own: with lp.x = 30, a raw x of 40
        // becomes 10.
        e.offsetLocation(-lp.x, -lp.y);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        long down = SystemClock.uptimeMillis();
        // Down and up fall 10 px inside the window's top-left corner and share one down time,
        // which forms a tap; the 500 ms run lets the click and any animation finish.
        touch(v, down, MotionEvent.ACTION_DOWN, lp.x + 10, lp.y + 10);
        touch(v, down, MotionEvent.ACTION_UP, lp.x + 10, lp.y + 10);
        run(500);
    }

    private List<MenuAction> menuItems(FloatingMenuView menu) {
        List<MenuAction> items = new ArrayList<>();
        // The menu's first child holds one view per item, and each view's tag is its MenuAction in
        // display order.
        ViewGroup container = (ViewGroup) menu.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            items.add((MenuAction) container.getChildAt(i).getTag());
        }
        return items;
    }

    /** Taps the centre button, checks the dimmed menu shows these items, and taps the item. */
    private void chooseFromMenu(List<MenuAction> expected, MenuAction choice) {
        FloatingMenuView menu = window(FloatingMenuView.class);
        assertFalse(menu.isExpanded());
        tap(window(FloatMenuView.class));
        assertTrue(menu.isExpanded());
        // While the menu is open, the dim window's first child shows at an alpha of about 0.4,
        // within 0.01.
        assertEquals(0.4f, ((ViewGroup) window(DimWindowView.class)).getChildAt(0).getAlpha(), 0.01f);
        assertEquals(expected, menuItems(menu));
        ((View) menu.getItemIcon(choice).getParent()).performClick();
        run(1000);
        // Delivers any start intent the item sent, such as a start-record command.
        deliver();
    }

    private String nextActivityName() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when nothing was started, which lets tests assert that no screen opened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void startRecording() {
        command("RecService.CMD_START_RECORD");
        awaitRecording();
    }

    /** The user accepts the capture consent the start asked for; recording starts with no countdown. */
    private void awaitRecording() {
        // A countdown of 0 makes recording start as soon as consent is given.
        SettingsStore.INSTANCE.putInt("setting_countdown", 0);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeActivity.class.getName(), request.getComponent().getClassName());
        FakeActivity fake = Robolectric.buildActivity(FakeActivity.class, request).setup().get();
        // Answers the capture request with consent; the call must report that it handled the
        // request.
        assertTrue(HostDevice.answerScreenCapture(fake, true));
        waitUntil("recording", 10000, () -> service.get().isRecording());
        run(500);
    }

    private void stopRecording() {
        command("RecService.CMD_STOP_RECORD");
        awaitStopped();
    }

    /** Until the service has taken the closed file (it announces the new video). */
    private void awaitStopped() {
        // Searches every broadcast sent so far for the new-video announcement, waiting up to 10 s.
        waitUntil("stopped", 10000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "record.receiver.BROADCAST_ADD_RECORDER".equals(i.getAction())));
        // Clearing the list means a later wait cannot match this broadcast again.
        shadowOf(app).clearBroadcastIntents();
        run(500);
    }

    /**
     * Menu items while idle, in display order.
     */
    private static final List<MenuAction> IDLE = Arrays.asList(MenuAction.START_RECORDER, MenuAction.GO_HOME,
            MenuAction.SETTINGS, MenuAction.LIVE_STREAM);

    /** Attaches the centre button, which opens the menu once on show, and closes the menu again. */
    private void attachCenter() {
        command("RecService.CMD_ATTACH_FLOAT_CENTER");
        run(500);
        // The menu opens once when the button first shows; the tap closes it so chooseFromMenu
        // finds it closed.
        assertTrue(window(FloatingMenuView.class).isExpanded());
        tap(window(FloatMenuView.class));
    }

    /** Drags the overlay window v from its middle down onto the trash at the bottom and lets go. */
    private void dragToTrash(View v) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        float x = lp.x + v.getWidth() / 2f;
        float y = lp.y + v.getHeight() / 2f;
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 50 ms apart, step in a straight line from the window's centre to (w / 2,
            // h - 60); with w = 1080 and a start x of 100, step 5 is at x 320.
            touch(v, down, MotionEvent.ACTION_MOVE, x + (w / 2f - x) * i / 10, y + (h - 60 - y) * i / 10);
            run(50);
        }
        touch(v, down, MotionEvent.ACTION_UP, w / 2f, h - 60);
        run(1000);
    }

    private void press(String action) {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        for (Notification.Action a : n.actions) {
            // Matches a button by the action of the intent saved in its PendingIntent.
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                try {
                    a.actionIntent.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Sending the button can queue a service start, so deliver passes it on.
                deliver();
                return;
            }
        }
        // Fails the test when the last foreground notification has no button with that action.
        throw new AssertionError("no button " + action);
    }

    @Test
    public void floatingButtonOpensTheMenuOfTheStateAndItsItemsAct() {
        attachCenter();

        chooseFromMenu(IDLE, MenuAction.GO_HOME);
        assertEquals(MainActivity.class.getName(), nextActivityName());
        chooseFromMenu(IDLE, MenuAction.SETTINGS);
        assertNotNull(window(ToggleListDialog.class));
        window(ToggleListDialog.class).dismissPopup();
        chooseFromMenu(IDLE, MenuAction.LIVE_STREAM);
        assertNotNull(window(SharePlatformDialog.class));
        window(SharePlatformDialog.class).dismissPopup();

        chooseFromMenu(IDLE, MenuAction.START_RECORDER);
        awaitRecording();
        // While recording, the menu offers pause, stop and settings; after a pause, resume takes
        // the place of pause.
        chooseFromMenu(Arrays.asList(MenuAction.PAUSE_RECORDER, MenuAction.STOP_RECORDER, MenuAction.SETTINGS),
                MenuAction.PAUSE_RECORDER);
        assertEquals(app.getString(R.string.notification_paused), shadowOf(service.get())
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        chooseFromMenu(Arrays.asList(MenuAction.RESUME_RECORDER, MenuAction.STOP_RECORDER, MenuAction.SETTINGS),
                MenuAction.STOP_RECORDER);
        // Stopping from the menu is finished once the new video is announced, and the menu then
        // returns to the idle items.
        awaitStopped();
        assertEquals(IDLE, menuItems(window(FloatingMenuView.class)));
    }

    @Test
    public void draggingTheButtonOntoTheTrashRemovesItAndStopsTheServiceUnlessKept() {
        // With the keep setting on, removing the button leaves the service running.
        SettingsStore.INSTANCE.putBoolean("setting_not_close_when_float_window_hide", true);
        attachCenter();
        dragToTrash(window(FloatMenuView.class));
        assertNull(window(FloatMenuView.class));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        SettingsStore.INSTANCE.putBoolean("setting_not_close_when_float_window_hide", false);
        attachCenter();
        // While recording, removing the button does not stop the service even with the setting
        // off.
        startRecording();
        dragToTrash(window(FloatMenuView.class));
        assertNull(window(FloatMenuView.class));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        stopRecording();

        attachCenter();
        dragToTrash(window(FloatMenuView.class));
        assertNull(window(FloatMenuView.class));
        // Idle with the setting off, removing the button makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenshotButtonComesAndGoesWithItsSettingAndItsTapAsksForACapture() {
        command("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT");
        run(1000);
        ScreenShotFloatView button = window(ScreenShotFloatView.class);
        assertEquals(R.id.screen_shot_float, button.getId());
        // Attaching the screenshot button stores the setting as on.
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", false));

        tap(button);
        assertEquals(FakeActivity.class.getName(), nextActivityName());
        // The tap asks for a capture and hides the button until a show-all command.
        assertEquals(View.GONE, button.getVisibility());
        command("RecService.CMD_SHOW_ALL_FLOAT_VIEW");
        assertEquals(View.VISIBLE, button.getVisibility());

        command("RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT");
        assertNull(window(ScreenShotFloatView.class));
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", true));

        command("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT");
        run(1000);
        dragToTrash(window(ScreenShotFloatView.class));
        assertNull(window(ScreenShotFloatView.class));
        // Dropping the button on the trash also turns the setting off.
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", true));
    }

    @Test
    public void notificationButtonsComeBackAsCommands() {
        RecService s = command("RecService.CMD_ATTACH_FLOAT_CENTER");
        // The foreground notification uses id 45312345, and the idle one carries six buttons.
        assertEquals(45312345, shadowOf(s).getLastForegroundNotificationId());
        Notification idle = shadowOf(s).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_idle), idle.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(6, idle.actions.length);

        press(RecReceiver.ACTION_OPEN_TOOL);
        assertNotNull(window(ToggleListDialog.class));
        press(RecReceiver.ACTION_LIVE_STREAM);
        assertNotNull(window(SharePlatformDialog.class));
        press(RecReceiver.ACTION_ENTER_HOME);
        assertEquals(MainActivity.class.getName(), nextActivityName());
        press(RecReceiver.ACTION_GO_HOME);
        assertEquals(FakeActivity.class.getName(), nextActivityName());
        press(RecReceiver.ACTION_START_RECORD);
        assertEquals(FakeActivity.class.getName(), nextActivityName());

        press(RecReceiver.ACTION_CLOSE_NOTIFICATION);
        // With no client bound, closing the notification stops the service.
        assertEquals(RecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Makes bindService hand over the service's real binder, so the home screen built next is
        // bound.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecService.class),
                s.onBind(new Intent(app, RecService.class)));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(RecReceiver.ACTION_CLOSE_NOTIFICATION);
        // With the home screen bound, closing the notification also finishes it.
        assertTrue(home.isFinishing());
        assertEquals(RecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void liveChooserOpensTheLoginOfThePlatform() {
        attachCenter();
        chooseFromMenu(IDLE, MenuAction.LIVE_STREAM);
        // Choosing a platform closes the chooser and opens that platform's login.
        window(SharePlatformDialog.class).findViewById(R.id.youtube).performClick();
        assertNull(window(SharePlatformDialog.class));
        assertEquals(YoutubeLoginActivity.class.getName(), nextActivityName());

        press(RecReceiver.ACTION_LIVE_STREAM);
        window(SharePlatformDialog.class).findViewById(R.id.twitch).performClick();
        assertEquals(TwitchLoginActivity.class.getName(), nextActivityName());

        press(RecReceiver.ACTION_LIVE_STREAM);
        window(SharePlatformDialog.class).findViewById(R.id.facebook1).performClick();
        // The facebook1 entry opens nothing and only shows a toast.
        assertNull(nextActivityName());
        assertEquals("In the development progress", lastToast());
    }

    /** The settings page's switch: stores the choice and tells the service. */
    private void showTouches(boolean on) {
        SettingsStore.INSTANCE.putBoolean("setting_show_touches", on);
        command("RecService.CMD_SHOW_TOUCHES_CHANGED");
    }

    @Test
    public void showTouchesFollowsTheSettingOnlyWhileRecording() {
        showTouches(true);
        // The setting alone changes nothing while the service is idle.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));

        startRecording();
        // While recording, the system show_touches value follows each change of the setting.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        showTouches(false);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        showTouches(true);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));

        stopRecording();
        // Stopping sets the system value back to 0.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
    }

    @Test
    public void exitWithNoClientEndsTheRecordingAndShowTouches() {
        showTouches(true);
        startRecording();
        command("RecService.CMD_NOTI_EXIT");
        // CMD_NOTI_EXIT with no client bound stops the service.
        assertEquals(RecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // destroy runs the service's shutdown, which puts show_touches back to 0 and closes the
        // file, as the wait for the video broadcast shows.
        service.destroy();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        awaitStopped();
    }

    @Test
    public void boundClientsHearTheRecordingAndTheExit() throws InterruptedException {
        List<Object> heard = new ArrayList<>();
        RecServiceListener client = new RecServiceListener() {
            @Override
            public void onServiceStateChanged(RecordEvent event) {
                heard.add(event);
            }

            @Override
            public void onDurationChanged(RecordEvent event, long duration) {
                heard.add(duration);
            }
        };
        RecService s = command("RecService.CMD_SHOW_ALL_FLOAT_VIEW");
        ((RecService.RecBinder) s.onBind(new Intent(app, RecService.class))).getService().addServiceListener(client);

        startRecording();
        assertEquals(RecordEvent.RECORD_STARTED, heard.get(0));
        for (int second = 0; second < 3; second++) {
            // Sleeps 20 ms of wall-clock time and runs one second of looper time per round, which
            // yields three duration ticks.
            Thread.sleep(20);
            run(1000);
        }
        stopRecording();
        assertEquals(RecordEvent.RECORD_STOPPED, heard.get(heard.size() - 1));
        // Everything between the start and stop events is a duration, and the values must rise.
        List<Object> ticks = heard.subList(1, heard.size() - 1);
        assertEquals(3, ticks.size());
        assertTrue((Long) ticks.get(0) < (Long) ticks.get(2));

        command("RecService.CMD_NOTI_EXIT");
        assertEquals(RecordEvent.FINISH_SERVICE, heard.get(heard.size() - 1));
        // With a client bound, exit reports FINISH_SERVICE to the client and no service stop is
        // recorded.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}

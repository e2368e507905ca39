/*
 * Robolectric tests of the settings page on MainActivity's third tab and of the quick-tools popup
 * that RecService hosts. Before each test the @Before step binds the service, opens the activity
 * and selects tab index 2. It then finds the SettingsFragment, lays out the fragment's
 * RecyclerView at a fixed size so all rows are attached, and drains service starts queued during
 * setup. Helpers find a row by its title text, read the row's switch or value text, tap it and lay
 * out again, and read the command extra of the next started-service intent. The tests check what
 * each row stores in SettingsStore, which command it sends and which activity or dialog it opens.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.activities.AboutActivity;
import com.dravelor.livestreaming.videoeditor.activities.CameraPermissionActivity;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.main.SettingsFragment;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.ToggleListDialog;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: the settings page (home tab 3) and the quick-tools popup of the floating menu. */
public class SettingsTest extends AppTest {
    /**
     * Bound once per test; tests call its onStartCommand by hand to run commands that the app only
     * queues.
     */
    private RecService service;
    private MainActivity activity;
    /**
     * Found by scanning the fragment manager; if no SettingsFragment is attached it stays null and
     * the list lookup below throws.
     */
    private SettingsFragment page;
    private RecyclerView list;

    @Before
    public void openSettingsPage() {
        service = bindRecService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                page = (SettingsFragment) f;
            }
        }
        list = page.getView().findViewById(R.id.recycler_view);
        // With no item animator, changed rows are rebound in place during layout, so row views
        // read right after layout show their latest binding.
        list.setItemAnimator(null);
        layout();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    private void layout() {
        idle();
        // EXACTLY specs with a height of 8000 px make the list lay out every settings row at once;
        // row() searches only attached children, so a row beyond this height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    /** The settings row whose title is this string. */
    private View row(int titleId) {
        // Compares the title string with each attached child's title view and returns the first
        // match; children without that view are skipped.
        String title = app.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.si_right_title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no row " + title);
    }

    private boolean switchOn(int titleId) {
        // Reads the custom switch's shown state, not the stored value.
        return ((RecSwitchButton) row(titleId).findViewById(R.id.si_right_indicator)).getCheckStatus();
    }

    private void tap(int titleId) {
        // Lays out again after the click so that rebound rows show the change.
        row(titleId).performClick();
        layout();
    }

    private String nextCommand() {
        // Each call consumes one queued start intent, so consecutive calls return commands in the
        // order they were sent; null means none is queued.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getStringExtra("RecService.Extra");
    }

    private String valueText(int titleId) {
        return ((TextView) row(titleId).findViewById(R.id.si_right_details)).getText().toString();
    }

    /** Picks an entry of the OptionDialog the row opens; returns the dialog's entries. */
    private String[] choose(int titleId, int pick) {
        // Assumes the row opens an OptionDialog and takes the last shown dialog of that class; if
        // none was shown, dialog stays null and the isShowing call throws.
        row(titleId).performClick();
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            dialog = d instanceof OptionDialog ? d : dialog;
        }
        assertTrue(dialog.isShowing());
        // Options are reached through the child with id 0, whose parent holds one view per option,
        // each with a title TextView.
        ViewGroup entries = (ViewGroup) dialog.findViewById(0).getParent();
        String[] texts = new String[entries.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) entries.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        // Clicking an option must store it and close the dialog.
        entries.getChildAt(pick).performClick();
        assertFalse(dialog.isShowing());
        layout();
        return texts;
    }

    @Test
    public void chooseResolutionBitRateAndCountdown() {
        // a screen under 1440 px hides the first resolution
        String[] resolutions = choose(R.string.setting_resolution_title, 0);
        // One option fewer than RES_WIDTH, starting at RES_WIDTH[1]; picking option 0 therefore
        // stores index 1, not 0.
        assertEquals(RecordingConstants.RES_WIDTH.length - 1, resolutions.length);
        assertEquals(RecordingConstants.RES_WIDTH[1] + "p", resolutions[0]);
        assertEquals(1, SettingsStore.INSTANCE.getInt("setting_resolution", -1));
        assertEquals(RecordingConstants.RES_WIDTH[1] + "p", valueText(R.string.setting_resolution_title));

        int last = RecordingConstants.BIT_RATES.length - 1;
        String[] rates = choose(R.string.setting_bit_rate_title, last);
        assertEquals(RecordingConstants.BIT_RATES.length, rates.length);
        // Option 0 is the auto choice, so for bit rates the stored index equals the picked
        // position.
        assertEquals(app.getString(R.string.setting_auto), rates[0]);
        // The label is the rate divided by 1,000,000 as a float: a rate of 8000000 shows as "8.0
        // Mbps".
        String mbps = RecordingConstants.BIT_RATES[last] / 1000000f + " Mbps";
        assertEquals(mbps, rates[last]);
        assertEquals(last, SettingsStore.INSTANCE.getInt("setting_bit_rate", -1));
        assertEquals(mbps, valueText(R.string.setting_bit_rate_title));

        // Countdown option 0 stores 0 and shows the off label.
        choose(R.string.setting_countdown_title, 0);
        assertEquals(0, SettingsStore.INSTANCE.getInt("setting_countdown", -1));
        assertEquals(app.getString(R.string.setting_off), valueText(R.string.setting_countdown_title));
    }

    @Test
    public void cameraSwitchAsksForCameraPermissionFirst() {
        // While the camera permission is denied, the first tap requests it, leaves the switch off
        // and sends no command.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.string.setting_camera_title);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        assertFalse(switchOn(R.string.setting_camera_title));
        assertNull(nextCommand());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A granted result delivered to the activity completes the pending toggle: the setting is
        // stored, the attach command is sent and the switch shows on.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        layout();
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_camera", false));
        assertEquals("RecService.CMD_ATTACH_FLOAT_CAMERA", nextCommand());
        assertTrue(switchOn(R.string.setting_camera_title));

        // A second tap turns the camera off without any permission check.
        tap(R.string.setting_camera_title);
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_camera", true));
        assertEquals("RecService.CMD_REMOVE_FLOAT_CAMERA", nextCommand());
    }

    @Test
    public void cameraDeniedAgainOffersTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.string.setting_camera_title);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The first request records that the camera dialog has been shown and starts the system
        // permission-request activity.
        assertTrue(SettingsStore.INSTANCE.getBoolean("has_permission_camera_dialog", false));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        layout();
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_camera", true));
        assertFalse(switchOn(R.string.setting_camera_title));

        // asked before and no rationale due: the app's own dialog leads to the app settings
        tap(R.string.setting_camera_title);
        assertFalse(switchOn(R.string.setting_camera_title));
        // The app dialog's positive button opens the system details page for this package; no
        // service command is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(nextCommand());
    }

    @Test
    public void switchesStoreTheirValueAndSendTheirCommand() {
        // Each tap of the screenshot row flips the stored flag and sends the attach or the remove
        // command for the floating button.
        tap(R.string.setting_screenshot_title);
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", false));
        assertEquals("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT", nextCommand());
        tap(R.string.setting_screenshot_title);
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", true));
        assertEquals("RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT", nextCommand());

        // show touches has no row of its own; its switch reports through the page's listener
        assertTrue(page.onChanged(R.id.setting_show_touches, true));
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_show_touches", false));
        assertEquals("RecService.CMD_SHOW_TOUCHES_CHANGED", nextCommand());

        // switches that are on by default, then the float-window rows: stored only
        Object[][] rows = {{R.string.setting_record_audio_title, "setting_record_audio", false},
                {R.string.setting_watermark_title, "setting_watermark", false},
                {R.string.setting_hide_float_title, "setting_hide_float_window_when_record", true},
                {R.string.setting_not_close_title, "setting_not_close_when_float_window_hide", true},
                {R.string.setting_disable_popup_screenshot_title, "setting_disable_popup_screen_shot", true},
                {R.string.setting_keep_record_title, "setting_keep_record_when_screen_off", true}};
        // Each entry holds a title id, a store key and the value expected after one tap; the
        // switch must first show the opposite value, then after the tap store and show the
        // expected one. For example, record audio starts on, so one tap stores false.
        for (Object[] r : rows) {
            boolean on = (Boolean) r[2];
            assertEquals(r[1].toString(), !on, switchOn((Integer) r[0]));
            tap((Integer) r[0]);
            // The fallback is the opposite of the expected value, so a key that was never written
            // fails instead of passing by default.
            assertEquals(r[1].toString(), on, SettingsStore.INSTANCE.getBoolean(r[1].toString(), !on));
            assertEquals(r[1].toString(), on, switchOn((Integer) r[0]));
        }
        // None of these rows queues a service command.
        assertNull(nextCommand());
    }

    @Test
    public void pageFollowsTheServiceBroadcasts() {
        tap(R.string.setting_camera_title);
        // The camera tap queued an attach command; running it by hand with start id 1 makes the
        // service act on it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        // the floating camera is closed elsewhere: RecService removes it and the page follows
        RecService.sendCommand(app, "RecService.CMD_REMOVE_FLOAT_CAMERA");
        // Runs the queued remove command with the next start id; the page must then show the
        // switch off and the store must hold false.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        layout();
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_camera", true));
        assertFalse(switchOn(R.string.setting_camera_title));

        // The store is changed first; the broadcast only tells the page to read it again.
        SettingsStore.INSTANCE.putBoolean("setting_watermark", false);
        app.sendBroadcast(new Intent("record.receiver.BROADCAST_WATERMARK_DISABLE"));
        layout();
        assertFalse(switchOn(R.string.setting_watermark_title));
    }

    @Test
    public void rateFeedbackAboutAndAppPage() {
        // Without activity checks every start is recorded, so the market URI for this package is
        // what the rate row starts first.
        row(R.string.setting_rate_title).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        row(R.string.setting_feedback_title).performClick();
        // Feedback wraps an ACTION_SEND mail intent in a chooser; the recipient array must be
        // present.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/email", mail.getType());
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        row(R.string.setting_about_title).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String version = ((TextView) shown.findViewById(R.id.about_version)).getText().toString();
        // The version text must contain a digit, after any prefix of non-digits.
        assertTrue(version, version.matches("\\D*\\d.*"));

        // The app page row opens the system details page for this package.
        row(R.string.setting_page_title).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());

        // no store app: the web page of the store opens instead
        shadowOf(app).checkActivities(true);
        // With activity checks on, only this browser, registered for http VIEW intents, resolves,
        // so the market URI finds no handler and the rate row must start the http store address
        // instead.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        row(R.string.setting_rate_title).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    private ToggleListDialog popup() {
        // The quick-tools popup is looked up among the shown windows; the assertion treats null as
        // not shown.
        ToggleListDialog popup = window(ToggleListDialog.class);
        assertNotNull("quick tools not shown", popup);
        return popup;
    }

    private static boolean on(ToggleListDialog popup, int rowId) {
        // Reads the switch inside the popup row, not the stored value.
        return ((RecSwitchButton) popup.findViewById(rowId).findViewById(R.id.checkbox)).getCheckStatus();
    }

    @Test
    public void quickToolsPopup() {
        // The stored values decide the popup's first state: watermark off, screenshot on, and the
        // camera off since nothing was stored for it.
        SettingsStore.INSTANCE.putBoolean("setting_watermark", false);
        SettingsStore.INSTANCE.putBoolean("setting_screen_shot_float", true);
        RecService.sendCommand(app, "RecService.CMD_OPEN_TOOL");
        // sendCommand only queues the open-tool command; running it here with start id 1 shows the
        // popup.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        ToggleListDialog popup = popup();
        assertFalse(on(popup, R.id.setting_watermark));
        assertTrue(on(popup, R.id.setting_screenshot));
        assertFalse(on(popup, R.id.setting_camera));

        popup.findViewById(R.id.setting_watermark).performClick();
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_watermark", false));

        // the service hosts the popup: the screenshot button goes straight to it, and the settings
        // page's switch follows
        popup.findViewById(R.id.setting_screenshot).performClick();
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", true));
        // The command queued by this toggle is the show-touches-changed one, not attach or remove.
        assertEquals("RecService.CMD_SHOW_TOUCHES_CHANGED", nextCommand());
        layout();
        assertFalse(switchOn(R.string.setting_screenshot_title));
        popup.findViewById(R.id.setting_screenshot).performClick();
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_screen_shot_float", false));
        assertEquals("RecService.CMD_SHOW_TOUCHES_CHANGED", nextCommand());
        layout();
        assertTrue(switchOn(R.string.setting_screenshot_title));

        // The camera toggle here sends the attach command at once and the popup switch shows on.
        popup.findViewById(R.id.setting_camera).performClick();
        assertEquals("RecService.CMD_ATTACH_FLOAT_CAMERA", nextCommand());
        assertTrue(on(popup, R.id.setting_camera));
    }

    @Test
    public void quickToolsCameraAsksThroughItsOwnScreen() {
        // With the permission denied, the popup starts CameraPermissionActivity and leaves its own
        // switch off.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RecService.sendCommand(app, "RecService.CMD_OPEN_TOOL");
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        ToggleListDialog popup = popup();
        popup.findViewById(R.id.setting_camera).performClick();
        assertFalse(on(popup, R.id.setting_camera));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraPermissionActivity.class.getName(), ask.getComponent().getClassName());

        // Building the activity from the started intent makes it request the camera permission; a
        // granted result finishes it, stores the setting and queues the attach command.
        ActivityController<CameraPermissionActivity> screen = Robolectric.buildActivity(CameraPermissionActivity.class, ask).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.get().isFinishing());
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_camera", false));
        assertEquals("RecService.CMD_ATTACH_FLOAT_CAMERA", nextCommand());

        // the popup shows the stored value the next time it opens
        popup.dismissPopup();
        // Reopening the popup with start id 2 must show the camera switch on, taken from the
        // stored value.
        RecService.sendCommand(app, "RecService.CMD_OPEN_TOOL");
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(on(popup(), R.id.setting_camera));
    }
}

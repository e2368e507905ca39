/*
 * Holds the setup and steps the live tests share. Each test gets a fresh RTMP ingest and a
 * LiveService instance that the app also gets when it binds. RecService is bound and the audio
 * permission is denied, so the permission path runs unless a subclass grants it. The helpers find
 * views across the overlay windows, take the user's part in the permission and capture prompts,
 * and read onMetaData values from the ingest's messages. tearDownLive stops any running stream
 * before it closes the ingest.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.activities.live.CreateLiveBaseActivity;
import com.dravelor.livestreaming.videoeditor.host.HostDevice;
import com.dravelor.livestreaming.videoeditor.host.RtmpServer;
import com.dravelor.livestreaming.videoeditor.service.LiveService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * What the live tests share: the RTMP ingest of stubs/, LiveService and RecService bound as the
 * create screens bind them, the audio permission not yet granted, and the user's part on the way
 * to a stream and while it runs.
 */
public abstract class LiveTestBase extends AppTest {
    protected RtmpServer rtmp;
    protected LiveService liveService;

    @Before
    public void setUpLive() throws Exception {
        rtmp = new RtmpServer(0, null);
        liveService = Robolectric.setupService(LiveService.class);
        // Maps bindService for LiveService to this instance's binder, so the app and the test work
        // on the same service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LiveService.class),
                new ComponentName(app, LiveService.class), liveService.onBind(null));
        bindRecService();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDownLive() throws Exception {
        // Stops the stream before the ingest closes, so no publish is left running against a
        // closed server.
        stopLive();
        rtmp.close();
    }

    /** Grants the audio permission when asked, accepts the capture consent and waits for the stream. */
    protected void answerPermissions(CreateLiveBaseActivity create) throws Exception {
        ShadowActivity screen = shadowOf(create);
        // The screen asks either for the audio permission first or, when that permission is
        // already granted, goes straight to the capture prompt, so the wait ends on whichever
        // comes first.
        waitUntil("the permission requests", 10000, () -> screen.getLastRequestedPermission() != null
                || screen.peekNextStartedActivityForResult() != null
                && HostDevice.CAPTURE_PROMPT.equals(screen.peekNextStartedActivityForResult().intent.getComponent()));
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        if (request != null) {
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // Robolectric does not deliver permission results by itself, so the grant is made in
            // the shadow and then passed to the activity by hand.
            create.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertTrue(HostDevice.answerScreenCapture(create, true));
        waitUntil("LiveService to stream", 10000, liveService::isLiveActive);
        // Waits for at least three video messages (RTMP type 9) before the screen's finish and the
        // foreground notification are checked.
        assertTrue(rtmp.awaitMessages(9, 3, 10000));
        assertTrue(create.isFinishing());
        assertNotNull(shadowOf(liveService).getLastForegroundNotification());
        boolean started = false;
        // Drains every started service and passes if any of them is LiveService.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started |= LiveService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue("LiveService started", started);
    }

    /** The activity of this class the app started last, or null. */
    protected Intent started(Class<?> activity) {
        Intent found = null;
        // Reads the whole queue of started activities, so a later call sees only activities
        // started after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (found == null && intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    protected void stopLive() {
        if (liveService.isLiveActive()) {
            liveService.stopLive();
            // The viewer count overlay is gone once the stream's teardown has removed the
            // overlays.
            waitUntil("the stream to stop", 10000, () -> overlay(R.id.tv_viewer_count) == null);
        }
    }

    /** A number of the stream's onMetaData, as the ingest received it. */
    protected double metaData(String key) {
        for (RtmpServer.Message message : rtmp.getMessages()) {
            // ISO-8859-1 maps each byte to one char, so string indexes are also byte offsets into
            // message.data.
            String body = new String(message.data, StandardCharsets.ISO_8859_1);
            // Matches an AMF0 key, written as a two-byte big-endian length and then the key's
            // chars; this pattern fits keys shorter than 256 chars.
            int at = body.indexOf("\0" + (char) key.length() + key);
            // Type 18 is the RTMP data message that carries onMetaData.
            if (message.type == 18 && at >= 0) {
                // Skips the two length bytes, the key and the one-byte type marker to reach the
                // 8-byte double; for "width" at offset 20 the value is read at 20 + 5 + 3 = 28.
                return ByteBuffer.wrap(message.data, at + key.length() + 3, 8).getDouble();
            }
        }
        // Fails the test if no data message carries the key.
        throw new AssertionError("no onMetaData " + key);
    }

    /** Lets the live status polls run until the overlays show the viewers and the chat line. */
    protected void pollUntilShown(int viewers, String chatLine) {
        waitUntil("the overlays to show " + viewers + " viewers and " + chatLine, 15000, () -> {
            // Each check advances the fake clock by one second, so the service's timed polls run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View toggle = overlay(R.id.layout_toggle);
            // Opens the chat list if it is closed and the toggle accepts clicks, because the line
            // can only be found in an open list.
            if (overlay(R.id.list) == null && toggle != null && toggle.isClickable()) {
                toggle.performClick();
            }
            TextView count = (TextView) overlay(R.id.tv_viewer_count);
            return count != null && count.getText().toString().equals(String.valueOf(viewers))
                    && overlay(R.id.list) != null && findText(overlay(R.id.list), chatLine) != null;
        });
    }

    /** The view of the overlay windows with this id. */
    protected static View overlay(int id) {
        // Windows are searched in the order windows() returns them, and the first view with the id
        // wins; null means no overlay shows it.
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Searches depth first and matches only a TextView whose whole text equals the given text.
     */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the row or button showing this text. */
    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs from the label to its first clickable ancestor, so tapping a row's text clicks
        // the row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** An app that takes shared text, as the share panel lists it. */
    protected void addTextShareTarget() {
        addSendTarget("text/plain", "app.messenger", "Messenger");
    }
}

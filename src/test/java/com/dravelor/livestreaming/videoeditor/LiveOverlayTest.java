/*
 * Tests the floating overlays shown while a stream runs, against a local RTMP ingest and a Twitch
 * stub. goLive fills the shared TwitchSession the way the create screen does and waits for the
 * publish to be accepted. It then starts the stream and waits for video to reach the ingest. Each
 * test then works through the overlays as a user would: tap opens the control bubble's menu, pick
 * chooses a menu entry, and tools opens the options popup. The tests check the effects in the
 * overlay windows, in the messages the ingest received and in the intents the app started.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView;
import com.dravelor.livestreaming.videoeditor.floating.FloatingMenuView;
import com.dravelor.livestreaming.videoeditor.floating2.FloatingControlView;
import com.dravelor.livestreaming.videoeditor.host.RtmpServer;
import com.dravelor.livestreaming.videoeditor.host.TwitchServer;
import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.service.StreamStateListener;
import com.dravelor.livestreaming.videoeditor.twitch.api.ChannelInfo;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;
import com.dravelor.livestreaming.videoeditor.twitch.ui.StreamOptionsDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class LiveOverlayTest extends LiveTestBase {
    /**
     * Stands in for the platform's API and chat hosts; it is created per test and closed in
     * stopTwitch.
     */
    private TwitchServer twitch;
    /**
     * Kept so a test can assert that the overlay shows this exact Bitmap instance.
     */
    private Bitmap avatar;
    /**
     * Read right after startLive, because the chat list is expected to close again after its first
     * automatic expand.
     */
    private boolean chatListOnStart;

    @Before
    public void goLive() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        twitch = new TwitchServer(0, rtmp.getUrl("app", "{stream_key}"));
        // Points the app's API and chat requests and its client id at the stub, so the channel
        // data, chat messages and links come from it.
        SettingsStore.INSTANCE.putString("twitch_api_host", twitch.getBaseUrl());
        SettingsStore.INSTANCE.putString("twitch_chat_host", twitch.getBaseUrl());
        SettingsStore.INSTANCE.putString("twitch_client_id", TwitchServer.CLIENT_ID);
        // The session as the Twitch create screen leaves it once the channel and ingest are known.
        TwitchSession.createInstance();
        TwitchSession session = TwitchSession.getInstance();
        session.setAccessToken(twitch.channelName);
        session.setChannelInfo(new ChannelInfo(twitch.channelId, "LocalStreamer", twitch.channelName, "", "",
                twitch.getBaseUrl() + "/logo.png", "https://www.twitch.tv/" + twitch.channelName, twitch.getStreamKey()));
        session.setIngestUrl(rtmp.getUrl("app", "{stream_key}"));
        session.setResolution(720);
        avatar = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        session.setThumbnail(avatar);

        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable.
        boolean[] connected = {false};
        liveService.setListener(new StreamStateListener() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onError(String error) {
            }
        });
        // Handing over the session is what starts the publish; startLive is called only once
        // onConnected has set the flag.
        liveService.setLiveSettings(session);
        waitUntil("publish accepted", 5000, () -> connected[0]);
        liveService.startLive(Activity.RESULT_OK, new Intent());
        chatListOnStart = overlay(R.id.list) != null;
        // The create screen finishes and lets go of the service.
        liveService.setListener(null);
        // Video messages (RTMP type 9) must reach the ingest before any test runs, so every test
        // starts with a running stream.
        assertTrue(rtmp.awaitMessages(9, 5, 5000));
        idle();
    }

    @After
    public void stopTwitch() {
        twitch.close();
    }

    /**
     * Advances the main looper's fake clock, so posted delays and polls run without waiting in
     * real time.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A down and an up at the same point 50 ms apart, which reads as a tap rather than a drag of
     * the floating view.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Clicks a live menu entry, as a tap on the opened menu does. */
    private static void pick(MenuAction action) {
        // Menu entries are found by their MenuAction tag, so this fails with the action's name if
        // the menu lacks that entry.
        View item = window(FloatingMenuView.class).findViewWithTag(action);
        assertNotNull(action.name(), item);
        item.performClick();
        idle();
    }

    /**
     * Gives the view a fixed 600 by 600 size, so a RecyclerView creates view holders that
     * findViewHolderForAdapterPosition can return.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
    }

    private String timer() {
        return ((TextView) overlay(R.id.tv_timer)).getText().toString();
    }

    private StreamOptionsDialog tools() {
        pick(MenuAction.TOOL_LIVE_ACTION);
        StreamOptionsDialog tools = window(StreamOptionsDialog.class);
        assertNotNull(tools);
        return tools;
    }

    /**
     * Counts messages of RTMP type 8 (audio) the ingest has received so far.
     */
    private int audioMessages() {
        int n = 0;
        for (RtmpServer.Message m : rtmp.getMessages()) {
            n += m.type == 8 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void controlBubbleShowsAvatarAndTimeAndOpensTheMenu() throws Exception {
        FloatingControlView control = window(FloatingControlView.class);
        assertNotNull(control);
        ImageView avatarView = (ImageView) overlay(R.id.img_avatar);
        assertSame(avatar, ((BitmapDrawable) avatarView.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, avatarView.getVisibility());

        String time = timer();
        // The stream started moments ago, so the timer must still read under ten seconds.
        assertTrue(time, time.matches("00:0\\d"));
        // The timer advances on its own thread in real time, so the test sleeps for real and then
        // idles to let the text update run.
        Thread.sleep(1100);
        idle();
        assertNotEquals(time, timer());
        tap(control);
        // Lets the menu's expand run before its state and entries are read.
        pass(200);
        assertEquals(View.VISIBLE, overlay(R.id.tv_timer).getVisibility());
        assertTrue(window(FloatingMenuView.class).isExpanded());
        assertNotNull(window(FloatingMenuView.class).findViewWithTag(MenuAction.STOP_LIVE_STREAM));
    }

    @Test
    public void pauseStopsTheTimerAndResumeGoesOn() throws Exception {
        tap(window(FloatingControlView.class));
        pass(200);
        pick(MenuAction.PAUSE_RESUME_LIVE_ACTION);
        ImageView icon = window(FloatingMenuView.class).getItemIcon(MenuAction.PAUSE_RESUME_LIVE_ACTION);
        assertEquals(R.drawable.ic_live_resume, shadowOf(icon.getDrawable()).getCreatedFromResId());
        String paused = timer();
        // Taken while paused; a later count above it shows that frames keep going to the ingest
        // during the pause.
        int video = rtmp.getMessages().size();
        Thread.sleep(1200);
        idle();
        assertEquals(paused, timer());
        assertTrue("the pause cover is streamed", rtmp.getMessages().size() > video);

        // A second pick of the same entry resumes, and the icon goes back to the pause drawable.
        pick(MenuAction.PAUSE_RESUME_LIVE_ACTION);
        assertEquals(R.drawable.ic_live_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Thread.sleep(1100);
        idle();
        assertNotEquals(paused, timer());
    }

    @Test
    public void commentsShowTheChatTabAndNewMessages() throws Exception {
        TextView tab = (TextView) overlay(R.id.you_too);
        assertNotNull("chat tab shown when live", tab);
        assertTrue("the first automatic expand opens the list", chatListOnStart);
        twitch.postChat("viewer1", "hello there");
        twitch.postChat("viewer2", "nice stream");
        // the platform is polled every 10 s
        pass(10_000);
        // The stub's two posts should raise the tab's count to 2.
        waitUntil("chat polled", 5000, () -> tab.getText().toString().contains("2"));
        assertNull("closed again after the first automatic expand", overlay(R.id.list));
        // The toggle reopens the list so its rows can be checked.
        overlay(R.id.layout_toggle).performClick();
        RecyclerView list = (RecyclerView) overlay(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        layOut(list);
        // Position 1 is the second post, and its line ends with " : nice stream".
        TextView line = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text);
        assertTrue(line.getText().toString(), line.getText().toString().endsWith(" : nice stream"));

        tap(window(FloatingControlView.class));
        pass(200);
        // The comment entry toggles: the first pick removes the tab and the list, and the second
        // brings the tab back.
        pick(MenuAction.COMMENT_LIVE_ACTION);
        assertNull(overlay(R.id.you_too));
        assertNull(overlay(R.id.list));
        pick(MenuAction.COMMENT_LIVE_ACTION);
        assertNotNull(overlay(R.id.you_too));
    }

    @Test
    public void toolsPopupSwitchesActOnTheStream() throws Exception {
        tap(window(FloatingControlView.class));
        pass(200);
        StreamOptionsDialog tools = tools();
        assertNotNull(overlay(R.id.tv_viewer_count));
        tools.findViewById(R.id.option_live_info).performClick();
        assertNull(overlay(R.id.tv_viewer_count));
        tools.findViewById(R.id.option_live_info).performClick();
        assertNotNull(overlay(R.id.tv_viewer_count));

        // Registers a front camera with the shadow before the camera switch, so the camera window
        // has a camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        tools.findViewById(R.id.option_camera).performClick();
        pass(500);
        assertTrue(window(FloatingCameraView.class).isAttached());

        // Mutes the audio; the 300 ms sleep lets audio already in flight arrive, then no new audio
        // messages may arrive in the next 500 ms.
        tools.findViewById(R.id.option_audio).performClick();
        Thread.sleep(300);
        int audio = audioMessages();
        Thread.sleep(500);
        assertEquals(audio, audioMessages());
        tools.findViewById(R.id.option_audio).performClick();
        // After unmuting, at least five more audio messages must arrive within three seconds.
        assertTrue(rtmp.awaitMessages(8, audio + 5, 3000));

        tools.findViewById(R.id.option_show_touch).performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));

        // The watermark switch starts on, so one click turns it off, and reopening the popup shows
        // whether that state was kept.
        tools.findViewById(R.id.option_watermark).performClick();
        tools.dismissPopup();
        tools = tools();
        assertFalse(tools.<com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton>findViewById(
                R.id.option_watermark_switch).getCheckStatus());

        addTextShareTarget();
        tools.findViewById(R.id.option_share).performClick();
        ShareDialog2 share = window(ShareDialog2.class);
        assertNotNull(share);
        // Opening the share panel closes the tools popup.
        assertNull(window(StreamOptionsDialog.class));
        RecyclerView targets = share.findViewById(R.id.rv_fragment_share_edit_list);
        layOut(targets);
        // The only share target is the text one added above; the intent it starts must carry the
        // channel's page link.
        targets.getChildAt(0).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.twitch.tv/" + twitch.channelName, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopUnpublishesAndBringsBackTheRecorderButton() throws Exception {
        tap(window(FloatingControlView.class));
        pass(200);
        // Drains the queue of started services, so the next started service read after the stop is
        // the one the stop sends.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services started while going live
        }
        // The duration timer's thread (java.util.Timer names it Timer-n) ends with the stream.
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertFalse(timers.isEmpty());
        pick(MenuAction.STOP_LIVE_STREAM);
        // The stop must reach the ingest as a deleteStream command.
        assertTrue(rtmp.awaitCommand("deleteStream", 5000));
        waitUntil("overlays removed", 5000, () -> window(FloatingControlView.class) == null);
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
        assertNull(window(FloatingMenuView.class));
        assertNull(overlay(R.id.you_too));
        assertNull(overlay(R.id.tv_viewer_count));
        // After the stop, a command goes to RecService that shows its floating views again.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(RecService.class.getName(), command.getComponent().getClassName());
        assertEquals("RecService.CMD_SHOW_ALL_FLOAT_VIEW_AFTER_LIVE", command.getStringExtra("RecService.Extra"));
    }
}

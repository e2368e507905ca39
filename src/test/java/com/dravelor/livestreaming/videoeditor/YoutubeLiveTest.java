/*
 * Runs the YouTube live flow against a local YouTubeServer and the RTMP server from LiveTestBase.
 * The flow covers sign-in, channel loading, broadcast creation, settings, logout, and the viewer
 * and chat overlays. Each test points the app at the local server through SettingsStore. `login`
 * waits until the login screen finishes, and `signIn` then opens the create screen that login
 * started. `goLive` fills the form and starts streaming, and tests that stream call `stopLive`
 * before going live again.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dravelor.livestreaming.videoeditor.activities.live.YoutubeCreateLiveActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.YoutubeLiveSettingActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.YoutubeLoginActivity;
import com.dravelor.livestreaming.videoeditor.host.HostGoogleSignIn;
import com.dravelor.livestreaming.videoeditor.host.YouTubeServer;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeLiveManager;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeSettings;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class YoutubeLiveTest extends LiveTestBase {
    private static final String ACCOUNT = "streamer@example.com";
    private YouTubeServer youtube;

    @Before
    public void setUpYouTube() throws Exception {
        // The ingest URL sends streams to the local RTMP server under the application name live2.
        youtube = new YouTubeServer(0, "rtmp://127.0.0.1:" + rtmp.getPort() + "/live2");
        youtube.addChannel(HostGoogleSignIn.tokenFor(ACCOUNT), "UCstreamer", "Streamer", true);
        youtube.addChannel(HostGoogleSignIn.tokenFor("nolive@example.com"), "UCnolive", "No Live", false);
        // The app reads its API root from this setting, so every request reaches the local server.
        SettingsStore.INSTANCE.putString("youtube_root_url", youtube.getRootUrl());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void closeYouTube() {
        youtube.close();
    }

    /** The login screen, the account picked in the chooser unless one is stored; returns it once it has closed. */
    private YoutubeLoginActivity login(String account) {
        // The account chooser only appears when no account name is stored. Otherwise the login
        // goes ahead with the stored account.
        boolean chooser = SettingsStore.INSTANCE.getString("youtube_account_name", null) == null;
        YoutubeLoginActivity login = Robolectric.buildActivity(YoutubeLoginActivity.class).setup().get();
        if (chooser) {
            HostGoogleSignIn.chooseAccount(login, account);
        }
        // Login ends by finishing the activity, whether it succeeded or failed.
        waitUntil("the login to end", 10000, login::isFinishing);
        return login;
    }

    /** Signs in and opens the create screen the login starts. */
    private YoutubeCreateLiveActivity signIn() {
        login(ACCOUNT);
        // On success the login starts the create screen. This intent carries whatever it passed
        // along.
        Intent next = started(YoutubeCreateLiveActivity.class);
        assertNotNull(next);
        return Robolectric.buildActivity(YoutubeCreateLiveActivity.class, next).setup().get();
    }

    private void goLive(YoutubeCreateLiveActivity create, String title, String description) throws Exception {
        ((EditText) create.findViewById(R.id.live_channel_title)).setText(title);
        ((EditText) create.findViewById(R.id.live_channel_desc)).setText(description);
        // live_create_close is the button that starts going live. The permission requests that
        // follow are answered so streaming can begin.
        click(create, R.id.live_create_close);
        answerPermissions(create);
    }

    @Test
    public void signInLoadsTheChannelAndOpensTheCreateScreen() {
        signIn();
        assertEquals(ACCOUNT, SettingsStore.INSTANCE.getString("youtube_account_name", null));
        // Loading the channel is the first request the server sees.
        assertEquals("GET /youtube/v3/channels", youtube.getRequests().get(0));
        // The watch URL is built from the channel id the server returned.
        assertEquals("https://www.youtube.com/channel/UCstreamer/live", YouTubeLiveManager.getInstance().getUrl());
    }

    @Test
    public void refusedAccountOrFailedChannelLoadEndsTheLogin() {
        // An account with no channel on the server ends the login with a toast and no create
        // screen.
        login("stranger@example.com");
        assertEquals(app.getString(R.string.youtube_login_failed), lastToast());
        assertNull(started(YoutubeCreateLiveActivity.class));

        // With the server closed and the stored account removed, the chooser runs again and the
        // channel request fails.
        youtube.close();
        SettingsStore.INSTANCE.remove("youtube_account_name");
        login(ACCOUNT);
        assertEquals(app.getString(R.string.youtube_login_failed), lastToast());
        assertNull(started(YoutubeCreateLiveActivity.class));
    }

    @Test
    public void goLiveCreatesTheBroadcastAndStreams() throws Exception {
        // Each privacy value gets a fresh sign-in and broadcast, and the stream is stopped before
        // the next round.
        for (String privacy : new String[]{"public", "unlisted"}) {
            YoutubeCreateLiveActivity create = signIn();
            click(create, R.id.option_container);
            // The privacy dialog lists options by their labels from YouTubeSettings.
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), YouTubeSettings.getPrivacyLabel(privacy));
            goLive(create, "Title " + privacy, "About " + privacy);
            List<JsonObject> broadcasts = youtube.getBroadcasts();
            JsonObject broadcast = broadcasts.get(broadcasts.size() - 1);
            JsonObject snippet = broadcast.getAsJsonObject("snippet");
            assertEquals("Title " + privacy, snippet.get("title").getAsString());
            // The description must start with the entered text followed by a newline. Anything
            // after that is not checked.
            assertTrue(snippet.get("description").getAsString().startsWith("About " + privacy + "\n"));
            assertEquals(privacy, broadcast.getAsJsonObject("status").get("privacyStatus").getAsString());
            String streamId = broadcast.getAsJsonObject("contentDetails").get("boundStreamId").getAsString();
            assertEquals("live2", rtmp.getApp());
            // The RTMP publish uses the key of the stream the broadcast is bound to.
            assertEquals(youtube.getStreamName(streamId), rtmp.getStreamKey());
            stopLive();
        }
    }

    @Test
    public void liveStreamingNotEnabledOffersSetUpAndClearData() {
        // A non-default resolution is stored so the test can check that clear-data removes it.
        SettingsStore.INSTANCE.putInt("youtube_resolution", 480);
        login("nolive@example.com");
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                started(YoutubeCreateLiveActivity.class)).setup().get();
        click(create, R.id.live_create_close);
        waitUntil("the dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(dialog, app.getString(R.string.setup_channel)));
        clickText(dialog, app.getString(R.string.clear_data));
        assertNull(SettingsStore.INSTANCE.getString("youtube_account_name", null));
        // 720 is also the read default, so this holds whether the value was removed or reset to
        // 720.
        assertEquals(720, SettingsStore.INSTANCE.getInt("youtube_resolution", 720));
        assertTrue(create.isFinishing());
    }

    @Test
    public void settingsResolutionShareAndLogout() throws Exception {
        YoutubeCreateLiveActivity create = signIn();
        click(create, R.id.live_setting);
        Intent settingsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        YoutubeLiveSettingActivity settings = Robolectric.buildActivity(YoutubeLiveSettingActivity.class, settingsIntent).setup().get();
        click(settings, R.id.rel_resolution);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "480p");
        // Picking "480p" stores 480.
        assertEquals(480, SettingsStore.INSTANCE.getInt("youtube_resolution", 0));

        addTextShareTarget();
        click(settings, R.id.rel_account);
        // The share entry sends the app name and account as text to the chosen target.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Messenger");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.youtube_account_psoc, app.getText(R.string.app_name), ACCOUNT),
                share.getStringExtra(Intent.EXTRA_TEXT));

        settings.finish();
        goLive(create, "Small", "");
        // 854 × 480 keeps a frame of about 16:9 (480 × 16 / 9 ≈ 853.3).
        assertEquals(854.0, metaData("width"), 0);
        assertEquals(480.0, metaData("height"), 0);
        stopLive();

        create = signIn();
        click(create, R.id.live_setting);
        settingsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(YoutubeLiveSettingActivity.class, settingsIntent).setup().get();
        click(settings, R.id.rel_logout);
        // Logout clears the stored account and finishes the settings screen with a result.
        assertTrue(settings.isFinishing());
        assertNull(SettingsStore.INSTANCE.getString("youtube_account_name", null));
        // Passing that result back to the create screen makes it finish too.
        shadowOf(create).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertTrue(create.isFinishing());
    }

    @Test
    public void viewersAndChatShowInTheLiveOverlays() throws Exception {
        youtube.viewers = 3;
        goLive(signIn(), "Chat", "");
        youtube.postChat("Ann", "hello");
        // The overlays must show the server's viewer count and each chat message as "name : text".
        // A later count and message replace the earlier ones.
        pollUntilShown(3, "Ann : hello");
        youtube.viewers = 8;
        youtube.postChat("Bob", "hi there");
        pollUntilShown(8, "Bob : hi there");
    }
}

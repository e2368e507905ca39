/*
 * Robolectric tests of the live-streaming flow against a local TwitchServer and the rtmp server
 * provided by LiveTestBase. Before each test the app's API host, chat host and client id are
 * pointed at the local server, and the server's ingest template builds an RTMP address on the
 * local rtmp port. signedIn reaches the create screen from a stored token, while authorize fetches
 * the authorize page over HTTP itself and passes its redirect to the WebViewClient. The tests
 * cover sign-in and its failures, going live with a title and category, retrying after server
 * errors, the settings screen with logout, and the live overlays.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.activities.live.TwitchCreateLiveActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.TwitchLiveSettingActivity;
import com.dravelor.livestreaming.videoeditor.activities.live.TwitchLoginActivity;
import com.dravelor.livestreaming.videoeditor.host.TwitchServer;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

public class TwitchLiveTest extends LiveTestBase {
    private TwitchServer twitch;

    @Before
    public void setUpTwitch() throws Exception {
        // The app fills the {stream_key} placeholder, so the rtmp server later reports app name
        // "app" and the stream key the server issued.
        twitch = new TwitchServer(0, "rtmp://127.0.0.1:" + rtmp.getPort() + "/app/{stream_key}");
        SettingsStore.INSTANCE.putString("twitch_api_host", twitch.getBaseUrl());
        SettingsStore.INSTANCE.putString("twitch_chat_host", twitch.getBaseUrl());
        SettingsStore.INSTANCE.putString("twitch_client_id", TwitchServer.CLIENT_ID);
    }

    @After
    public void closeTwitch() {
        // Closed after each test so that each test runs against its own server.
        twitch.close();
    }

    private static WebView webView(TwitchLoginActivity login) {
        ViewGroup container = login.findViewById(R.id.webview_container);
        // Returns the first WebView child, or null while the container has none; a test polls on
        // that null.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        return null;
    }

    /** A token the server knows, stored as a past login left it; returns the create screen the login opens. */
    private TwitchCreateLiveActivity signedIn() {
        // The token must be known to the server and held in the store so the login screen can
        // finish without showing the page; waits up to 10 s for that, then builds the create
        // screen from the intent it started.
        twitch.addToken("stored-token");
        SettingsStore.INSTANCE.putString("twitch_access_token", "stored-token");
        TwitchLoginActivity login = Robolectric.buildActivity(TwitchLoginActivity.class).setup().get();
        waitUntil("the channel", 10000, login::isFinishing);
        return Robolectric.buildActivity(TwitchCreateLiveActivity.class, started(TwitchCreateLiveActivity.class)).setup().get();
    }

    /** The user's part on the authorize page the WebView shows: the page's redirect goes to the WebViewClient. */
    private String authorize(TwitchLoginActivity login) throws Exception {
        WebView web = webView(login);
        // Fetches the last loaded URL without following redirects so the 302 Location, which
        // carries the authorize result, can be handed to onPageStarted the way a WebView reports a
        // page start.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        return redirect;
    }

    @Test
    public void signInThroughTheAuthorizePage() throws Exception {
        TwitchLoginActivity login = Robolectric.buildActivity(TwitchLoginActivity.class).setup().get();
        String page = shadowOf(webView(login)).getLastLoadedUrl();
        // The first page must be the server's authorize endpoint with a token response type and
        // the configured client id.
        assertTrue(page, page.startsWith(twitch.getBaseUrl() + "/kraken/oauth2/authorize?response_type=token&client_id="
                + TwitchServer.CLIENT_ID));
        String redirect = authorize(login);
        waitUntil("the channel", 10000, login::isFinishing);
        // The stored token must equal the access_token parameter cut from the redirect: a redirect
        // ending in access_token=abc&scope=x gives abc.
        assertEquals(redirect.replaceAll(".*access_token=([^&]*).*", "$1"), SettingsStore.INSTANCE.getString("twitch_access_token", null));
        assertEquals("LocalStreamer", TwitchSession.getInstance().getChannelInfo().displayName);
        assertNotNull(started(TwitchCreateLiveActivity.class));

        // After the revoke the stored token fails, so login must clear it and load the same
        // authorize page again.
        twitch.revokeTokens();
        TwitchLoginActivity again = Robolectric.buildActivity(TwitchLoginActivity.class).setup().get();
        waitUntil("the login page again", 10000, () -> webView(again) != null);
        assertNull(SettingsStore.INSTANCE.getString("twitch_access_token", null));
        assertEquals(page, shadowOf(webView(again)).getLastLoadedUrl());
        assertFalse(again.isFinishing());
        // a page that fails to load, then retry
        WebView web = webView(again);
        // A dynamic proxy stands in for the request: getUrl returns the page, isForMainFrame
        // returns true and other boolean methods return false.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(page) : method.getName().equals("isForMainFrame"));
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        // Retry must hide the error view and show the WebView container again.
        click(again, R.id.retry);
        assertEquals(View.GONE, again.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.webview_container).getVisibility());

        // With login denied, the redirect must end the screen with the failure toast and start no
        // create screen.
        twitch.denyLogin = true;
        authorize(again);
        assertTrue(again.isFinishing());
        assertEquals(app.getString(R.string.log_in_failed), lastToast());
        assertNull(started(TwitchCreateLiveActivity.class));
    }

    @Test
    public void goLiveWithTitleAndCategory() throws Exception {
        TwitchCreateLiveActivity create = signedIn();
        ((EditText) create.findViewById(R.id.mStreamNameEdt)).setText("Speedrun");
        click(create, R.id.live_category);
        // The category picker is the latest dialog; its search field and submit button live in its
        // decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.search_edit)).setText("craft");
        dialog.findViewById(R.id.search_submit).performClick();
        // Search results arrive asynchronously, so the test waits up to 10 s for the matching
        // entry.
        waitUntil("the search results", 10000, () -> findText(dialog, "Minecraft") != null);
        clickText(dialog, "Minecraft");
        assertEquals("Minecraft", ((TextView) create.findViewById(R.id.live_category_tv)).getText().toString());

        click(create, R.id.mStartBtn);
        // Once the permission prompts are answered, the server must have received the title and
        // category, and the rtmp server the app name and stream key.
        answerPermissions(create);
        assertEquals("Speedrun", twitch.status);
        assertEquals("Minecraft", twitch.game);
        assertEquals("app", rtmp.getApp());
        assertEquals(twitch.getStreamKey(), rtmp.getStreamKey());
    }

    @Test
    public void failedChannelUpdateOrIngestListLetsTheUserRetry() throws Exception {
        TwitchCreateLiveActivity create = signedIn();
        View start = create.findViewById(R.id.mStartBtn);
        // With the ingest list failing, each start attempt must bring back the start and camera
        // buttons, hide the loading view and show the connect-error toast.
        twitch.ingestsDown = true;
        for (int i = 0; i < 2; i++) {
            start.performClick();
            waitUntil("the start button back", 10000, () -> start.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, create.findViewById(R.id.camera_btn).getVisibility());
            assertEquals(View.GONE, create.findViewById(R.id.mLoadingItv).getVisibility());
            assertEquals(app.getString(R.string.live_error_connect), lastToast());
            // The second round runs with revoked tokens on top of the ingest failure and must end
            // the same way.
            twitch.revokeTokens();
        }
    }

    @Test
    public void settingsResolutionShareAndLogout() throws Exception {
        TwitchCreateLiveActivity create = signedIn();
        click(create, R.id.camera_btn);
        // The settings screen is started for result; its intent is replayed into a real activity.
        Intent settingsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        TwitchLiveSettingActivity settings = Robolectric.buildActivity(TwitchLiveSettingActivity.class, settingsIntent).setup().get();
        click(settings, R.id.twitch_setting_resolution);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "360p");
        // Picking 360p stores the height 360.
        assertEquals(360, SettingsStore.INSTANCE.getInt("twitch_resolution", 0));

        // A text share target is registered so the share dialog has an entry to click.
        addTextShareTarget();
        click(settings, R.id.share_info);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Messenger");
        assertEquals(app.getString(R.string.twitch_setting_share_des, app.getText(R.string.app_name), "https://www.twitch.tv/localstreamer"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        settings.finish();
        click(create, R.id.mStartBtn);
        answerPermissions(create);
        // At the 360 setting the stream metadata reports 640 by 360.
        assertEquals(640.0, metaData("width"), 0);
        assertEquals(360.0, metaData("height"), 0);
        stopLive();

        create = signedIn();
        click(create, R.id.camera_btn);
        settingsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(TwitchLiveSettingActivity.class, settingsIntent).setup().get();
        click(settings, R.id.twitch_logout);
        assertTrue(settings.isFinishing());
        assertNull(SettingsStore.INSTANCE.getString("twitch_access_token", null));
        // Logout clears the token, and the resolution reads 720 again.
        assertEquals(720, SettingsStore.INSTANCE.getInt("twitch_resolution", 720));
        // Delivers the settings result to the create screen, which must then finish.
        shadowOf(create).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertTrue(create.isFinishing());
    }

    @Test
    public void viewersAndChatShowInTheLiveOverlays() throws Exception {
        // The viewer count set on the server before each chat line must appear in the overlay
        // together with that line, shown as name, " : ", then the text.
        twitch.viewers = 4;
        TwitchCreateLiveActivity create = signedIn();
        click(create, R.id.mStartBtn);
        answerPermissions(create);
        twitch.postChat("ann", "hello");
        pollUntilShown(4, "ann : hello");
        twitch.viewers = 9;
        twitch.postChat("bob", "gg");
        pollUntilShown(9, "bob : gg");
    }
}

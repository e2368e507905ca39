package com.dravelor.livestreaming.videoeditor.activities.live;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchApi;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchJsonParser;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchRequest;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchRequestQueue;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;


public class TwitchLoginActivity extends AppCompatActivity {

    private View mLoadingView;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private LinearLayout mWebViewContainer;
    /**
     * Starts as the authorize URL from createLoginUrl, then onPageFinished replaces it with each
     * finished page's URL, so Retry reloads the last page reached rather than the first.
     */
    private String loginUrl;
    private View mErrorPageView;
    /**
     * Set only in the channel request's success callback; onDestroy shows the failure toast
     * whenever it is still false, including after the error and denial paths have shown their own
     * toasts.
     */
    private boolean success;

    /**
     * Joined with '+' by createScope, giving channel_editor+channel_read+chat_login+user_read as
     * the scope parameter.
     */
    private static String[] SCOPES = {
            "channel_editor",
            "channel_read",
            "chat_login",
            "user_read"
    };
    /**
     * True once the WebView has started loading the localhost redirect; from then on
     * onReceivedError no longer swaps in the error page.
     */
    private boolean isLocalhost;

    /**
     * Launches through a PendingIntent with FLAG_ACTIVITY_NEW_TASK, so a non-activity context can
     * start it; a cancelled PendingIntent is swallowed and nothing opens.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TwitchLoginActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, starter, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_activity_twitch_login);
        // Must exist before any request, because the success callback in getChannelInfo fills this
        // session.
        TwitchSession.createInstance();
        mLoadingView = findViewById(R.id.loading);
        mWebViewContainer = findViewById(R.id.webview_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mErrorPageView = findViewById(R.id.error_view);
        // Retry hides the error page and reloads loginUrl in the current WebView.
        findViewById(R.id.retry).setOnClickListener(v -> {
            mErrorPageView.setVisibility(View.GONE);
            mWebViewContainer.setVisibility(View.VISIBLE);
            mWebView.loadUrl(loginUrl);
        });
        success = false;
        // A stored token skips the login page but is still checked against the channel endpoint;
        // if it is rejected, getChannelInfo falls back to requestAccessToken.
        String accessToken = SettingsStore.INSTANCE.getString("twitch_access_token", null);
        if (TextUtils.isEmpty(accessToken)) {
            requestAccessToken();
        } else {
            getChannelInfo(accessToken);
        }
    }

    // Hides the OAuth token in URLs before they are logged.
    private static String maskToken(String url) {
        // For example ...?access_token=abc&scope=x is logged as ...?access_token=***&scope=x; the
        // masked part runs to the next '&' or the end.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    private void configWebView() {
        // A rejected token brings the login back; the WebView of the earlier attempt goes.
        if (mWebView != null) {
            mWebViewContainer.removeView(mWebView);
            mWebView.destroy();
        }
        mWebView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT lets the WebView fill the container it is added to.
        params.weight = 1;
        mWebView.setLayoutParams(params);
        mWebViewContainer.addView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Reset for every new WebView so load errors on the fresh login page show the error page
        // again.
        isLocalhost = false;
        mWebView.loadUrl(loginUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loginUrl = url;
                Logger.debug("TwitchLogin", "onPageFinished = " + maskToken(url));
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!isLocalhost) {
                    mErrorPageView.setVisibility(View.VISIBLE);
                    mWebViewContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
                Logger.debug("TwitchLogin", "onPageStarted = " + maskToken(url));
                // Only the localhost redirect is handled; any other page just loads and shows
                // progress.
                if (url.startsWith("http://localhost")) {
                    isLocalhost = true;
                    if (url.contains("access_token=")) {
                        int start = url.indexOf("access_token=");
                        // 13 is the length of "access_token="
                        if (start > 0 && start + 13 < url.length()) {
                            start += 13;
                            int end = url.indexOf("&", start);
                            String token;
                            if (end < 0) {
                                token = url.substring(start);
                            } else {
                                token = url.substring(start, end);
                            }
                            getChannelInfo(token);
                        } else {
                            Logger.debug("TwitchLoginActivity", "onPageStarted, start < 0");
                        }
                    } else if (url.contains("error=access_denied")) {
                        ToastUtils.showAppToastRes(R.string.log_in_failed);
                        finish();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("TwitchLogin", "shouldOverrideUrlLoading = " + maskToken(url));
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 hides the bar; onPageStarted shows it again for the next page.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
    }

    private void createLoginUrl() {
        loginUrl = TwitchApi.apiHost() + "/kraken/oauth2/authorize?" +
                "response_type=token" +
                "&client_id=" + TwitchApi.clientId() +
                "&redirect_uri=http://localhost" +
                "&scope=" + createScope();
        Logger.debug("TwitchLogin", loginUrl);
    }

    private String createScope() {
        StringBuilder scope = new StringBuilder();
        // '+' goes before every scope but the first, so four scopes give three separators.
        for (int i = 0; i < SCOPES.length; i++) {
            if (i >= 1) {
                scope.append("+");
            }
            scope.append(SCOPES[i]);
        }
        return scope.toString();
    }

    /**
     * Checks a token by requesting /kraken/channel with it, showing the loading view and hiding
     * both the WebView and the error page while the request runs.
     */
    private void getChannelInfo(final String accessToken) {
        Logger.debug("TwitchLogin", "startGetChanelInfo");
        mWebViewContainer.setVisibility(View.GONE);
        mErrorPageView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        TwitchRequest twitchRequest = new TwitchRequest(Request.Method.GET,
                TwitchApi.apiHost() + "/kraken/channel", null, jsonObject -> {
            Logger.debug("TwitchLogin", "onResponse");
            // Only a token the channel request accepted is saved. The session gets both the token
            // and the parsed channel before the next screen opens.
            SettingsStore.INSTANCE.putString("twitch_access_token", accessToken);
            TwitchSession.getInstance().setAccessToken(accessToken);
            TwitchSession.getInstance().setChannelInfo(TwitchJsonParser.parseChannelInfo(jsonObject));
            success = true;
            TwitchCreateLiveActivity.start(TwitchLoginActivity.this);
            finish();
        }, volleyError -> {
            // A rejected token is removed from settings and all WebView cookies are cleared, so
            // the login page starts without the previous session. A new WebView then replaces the
            // old one.
            if (volleyError instanceof AuthFailureError) {
                Logger.debug("TwitchLogin", "AuthFailureError");
                SettingsStore.INSTANCE.remove("twitch_access_token");
                CookieManager.getInstance().removeAllCookies(null);
                requestAccessToken();
            } else {
                // Connection loss gets the network message and any other error the unknown-error
                // message; either way the activity closes with success still false.
                ToastUtils.showAppToastRes(volleyError instanceof NoConnectionError ? R.string.network : R.string.error_unknown);
                finish();
            }
        });
        twitchRequest.setClientId(TwitchApi.clientId());
        twitchRequest.setAuthorization(accessToken);
        TwitchRequestQueue.addRequest(twitchRequest, "get_chanel");
    }

    private void requestAccessToken() {
        mWebViewContainer.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        // createLoginUrl must run first because configWebView loads loginUrl into the new WebView.
        createLoginUrl();
        configWebView();
    }

    @Override
    protected void onDestroy() {
        // mWebView stays null when a stored token was accepted without showing the login page.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        if (!success) {
            ToastUtils.showAppToastRes(R.string.log_in_failed);
        }
        super.onDestroy();
    }
}

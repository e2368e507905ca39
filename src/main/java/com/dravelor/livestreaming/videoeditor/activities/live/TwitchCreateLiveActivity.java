/*
 * Sets up a broadcast. onCreateInit loads the channel avatar and stores it as the session
 * thumbnail. Pressing start, unless RecService is recording, shows a spinning loader and runs a
 * chain of network calls. updateStatus posts the stream title and category to the channel,
 * getStreamUrl fetches the ingest servers and stores the parsed URL in the shared TwitchSession,
 * and startStream stores the resolution and hands the session to LiveService. The activity then
 * waits for LiveService callbacks; onConnected asks for audio and screen-capture permission, and a
 * granted capture starts the live and closes the screen. Any failure in the chain shows a toast
 * and restores the buttons through requestStop.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.glide.GlideHelper;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchApi;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchJsonParser;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;
import com.dravelor.livestreaming.videoeditor.twitch.ui.TwitchSearchDialog;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import org.json.JSONObject;

public class TwitchCreateLiveActivity extends CreateLiveBaseActivity {

    /**
     * Request code for the settings screen; a RESULT_LOGOUT result under it closes this activity
     * too.
     */
    public static final int REQUEST_SETTING_ACTIVITY = 1023;
    @BindView(R.id.mStreamNameEdt)
    EditText mStreamNameEdt;
    @BindView(R.id.mAvatarIv)
    ImageView mAvatarView;
    @BindView(R.id.mLoadingItv)
    ImageView mLoadingView;
    @BindView(R.id.mStatusTv)
    RecTextView mStatus;
    @BindView(R.id.live_category_tv)
    RecTextView mStreamCategory;
    @BindView(R.id.mStartBtn)
    View mStartBtn;
    @BindView(R.id.camera_btn)
    View mSettingBtn;
    /**
     * Set only when a game is picked in the search dialog; until then updateStatus sends an empty
     * category rather than whatever text the label shows.
     */
    private volatile boolean categorySelected = false;
    private TwitchSearchDialog mGameSearchDialog;
    /**
     * Shared object that carries the access token, channel info, ingest URL, resolution and
     * thumbnail between this screen and LiveService.
     */
    private TwitchSession mTwitchSession;
    /**
     * Created anew on each requestStart and cancelled by requestStop and onDestroy.
     */
    private ObjectAnimator mLoadingAnimator;

    @Override
    public void onCreateInit() {
        mTwitchSession = TwitchSession.getInstance();
        // With no channel info the screen closes at once and none of the setup below runs, so
        // mGameSearchDialog stays null.
        if (mTwitchSession.getChannelInfo() == null) {
            finish();
            return;
        }
        mGameSearchDialog = new TwitchSearchDialog(this);
        String avatarUrl = mTwitchSession.getChannelInfo().logoUrl;
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The avatar is circle-cropped and disk-cached. On success the drawable is also
            // converted to a bitmap for the session thumbnail. Returning false from both callbacks
            // lets Glide still put the result into mAvatarView.
            GlideHelper.with(this).load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions.circleCropTransform())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mTwitchSession.setThumbnail(BitmapUtils.drawableToBitmap(resource));
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(mAvatarView);
        }
        // This hint, built from the app name, is the title updateStatus sends when the field is
        // left empty.
        mStreamNameEdt.setHint(getString(R.string.twitch_steam_hint_name, getString(R.string.app_name)));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_twitch_live;
    }

    /**
     * super handles the screen-capture result first; this adds the settings-screen case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SETTING_ACTIVITY
                && resultCode == TwitchLiveSettingActivity.RESULT_LOGOUT) {
            finish();
        }
    }

    /**
     * One handler for the four clickable views wired in the binding class; the back and category
     * views have no fields of their own.
     */
    @OnClick
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.live_back_btn:
                finish();
                break;

            case R.id.live_category:
                // The listener only updates the label and the flag; the category is sent later by
                // updateStatus.
                mGameSearchDialog.showWithListener(mTwitchSession, new TwitchSearchDialog.GameSelectListener() {
                    @Override
                    public void onGameSelected(String game) {
                        mStreamCategory.setText(game);
                        categorySelected = true;
                    }
                });
                break;

            case R.id.camera_btn:
                startActivityForResult(new Intent(this, TwitchLiveSettingActivity.class), REQUEST_SETTING_ACTIVITY);
                break;
            case R.id.mStartBtn:
                // Starting is refused while RecService reports an active recording.
                if (isRecording()) {
                    ToastUtils.showAppToastRes(R.string.live_error_recorder);
                } else {
                    requestStart();
                }
                break;
        }
    }

    /**
     * Shows the loader and status text and hides the start and settings buttons, then begins the
     * network chain with updateStatus.
     */
    private void requestStart() {
        // Spins from 360 to 0 degrees every 450 ms, linearly, repeating until requestStop or
        // onDestroy cancels it.
        mLoadingAnimator = ObjectAnimator.ofFloat(mLoadingView, View.ROTATION, new float[]{360, 0});
        mLoadingAnimator.setDuration(450);
        mLoadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mLoadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mLoadingAnimator.setInterpolator(new LinearInterpolator());
        mLoadingAnimator.start();

        mSettingBtn.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mStartBtn.setVisibility(View.INVISIBLE);
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(getText(R.string.live_create_status_request_link));
        updateStatus();
    }

    /**
     * Reverses the visibility changes made by requestStart, except that the loader becomes GONE
     * rather than returning to its earlier state.
     */
    private void requestStop() {
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
        }
        mSettingBtn.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mStartBtn.setVisibility(View.VISIBLE);
        mStatus.setVisibility(View.GONE);
    }

    @Override
    public void onConnecting() {
        mStatus.setText(getText(R.string.live_create_status_connecting));
    }

    @Override
    public void onConnected() {
        // requestPermission may prompt for audio first, then for screen capture, and a grant ends
        // in startLive.
        requestPermission();
    }

    /**
     * Called both by LiveService and by the Volley error listeners below; the message is ignored
     * and a fixed toast is shown.
     */
    @Override
    public void onError(String message) {
        ToastUtils.showAppToastRes(R.string.live_error_connect);
        requestStop();
    }

    @Override
    protected void startLive(int resultCode, Intent data) {
        // Hands the capture grant to LiveService, which received the session settings in
        // startStream, then closes this screen.
        mLiveService.startLive(resultCode, data);
        finish();
    }

    /**
     * No further action on refusal beyond the base class toast.
     */
    @Override
    protected void permissionCancel() {

    }

    @Override
    protected void onDestroy() {
        // super unbinds the services first; cancelling the infinite animator stops it from running
        // on after the activity is gone.
        super.onDestroy();
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
        }
    }

    /**
     * The title falls back to the hint when the field is empty, so an empty field sends the hint
     * text. The category is an empty string until one is picked.
     */
    private void updateStatus() {
        String streamName = mStreamNameEdt.getText().toString();
        if (TextUtils.isEmpty(streamName)) {
            streamName = mStreamNameEdt.getHint().toString();
        }
        String category = categorySelected
                ? mStreamCategory.getText().toString()
                : "";
        // Volley delivers these callbacks on the main thread. Success moves on to getStreamUrl,
        // and an error goes to onError, which ends the chain.
        TwitchApi.updateChannel(this.mTwitchSession.getAccessToken(), mTwitchSession.getChannelInfo().id,
                streamName,
                category,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug("TwitchCreate", "updateStatus " + response);
                        getStreamUrl();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(String.valueOf(error));
                    }
                });
    }

    /**
     * Second step of the chain: the parsed ingest URL is stored in the session before startStream
     * reads it.
     */
    private void getStreamUrl() {
        TwitchApi.fetchIngestServers(mTwitchSession.getAccessToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug("TwitchCreate", "getStreamUrl " + response);
                mTwitchSession.setIngestUrl(TwitchJsonParser.parseIngestUrl(response));
                startStream();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onError(String.valueOf(error));
            }
        });
    }

    private void startStream() {
        // Reads the value the settings screen stores under this key, or 720 if none was ever
        // chosen.
        mTwitchSession.setResolution(SettingsStore.INSTANCE.getInt("twitch_resolution", 720));

        // If LiveService has not connected yet, this step does nothing.
        if (mLiveService != null) {
            mLiveService.setLiveSettings(mTwitchSession);
        }
    }

    /**
     * Starts the screen through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT.
     * NEW_TASK allows a non-activity context to start it, and a cancelled PendingIntent is
     * silently ignored.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitchCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }
}

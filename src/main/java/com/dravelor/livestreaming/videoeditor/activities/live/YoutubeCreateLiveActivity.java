/*
 * Collects a title, description and privacy setting for a YouTube live broadcast and sets it up.
 * Pressing start runs CreateBroadcastTask: onPreExecute starts the spinner and status text.
 * doInBackground reads the fields and calls YouTubeLiveManager to create the broadcast and an
 * ingest URL. onPostExecute either shows an error or calls startStream, which hands the manager to
 * mLiveService as its live settings. After that, onConnected requests permission, startLive starts
 * the service and closes the screen, and permissionCancel rolls the UI back. A Google consent
 * screen, if needed, returns through onActivityResult and reruns the task.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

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
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeLiveManager;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeSettings;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionItem;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MessageDialog;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class YoutubeCreateLiveActivity extends CreateLiveBaseActivity {

    /**
     * Request code for the Google consent intent started from CreateBroadcastTask; on RESULT_OK,
     * onActivityResult runs the task again.
     */
    static final int REQUEST_AUTHORIZATION = 1001;
    @BindView(R.id.img_channel_avatar)
    ImageView mAvatarView;

    @BindView(R.id.iv_loading)
    ImageView mLoadingView;

    @BindView(R.id.live_channel_title)
    EditText mStreamNameEdt;

    @BindView(R.id.live_channel_desc)
    EditText mStreamDescEdt;

    @BindView(R.id.tv_target)
    RecTextView mStreamTarget;

    @BindView(R.id.tv_status)
    RecTextView mStatus;

    @BindView(R.id.live_create_close)
    View mStartBtn;

    @BindView(R.id.live_setting)
    View mSettingBtn;

    /**
     * Created once in onCreateInit and reused for every privacy picker shown by showListDialog.
     */
    private OptionDialog mListDialog;

    /**
     * Holds the spinner of the latest task so permissionCancel and onDestroy can stop its endless
     * rotation.
     */
    private ObjectAnimator mLoadingAnimator;

    public static void start(Context context) {
        Intent starter = new Intent(context, YoutubeCreateLiveActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Uses the same PendingIntent launch as the login screen; a cancelled PendingIntent is
            // ignored.
            PendingIntent.getActivity(context, 2, starter, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    public int getLayout() {
        return R.layout.live_activity_create_youtube;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rotation repeats forever, so it is cancelled here to stop the animator once the
        // activity is gone.
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
        }
    }

    @Override
    public void onCreateInit() {
        mListDialog = new OptionDialog(this);
        String thumbnailUrl = YouTubeLiveManager.getInstance().getChannelThumbnailUrl();
        // With no thumbnail URL the avatar view keeps whatever the layout gives it and no bitmap
        // goes to the manager.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            GlideHelper.with(this)
                    .load(thumbnailUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions.circleCropTransform())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The loaded avatar is also passed to the manager as a bitmap.
                            // Returning false in both callbacks lets Glide still put the result on
                            // mAvatarView.
                            YouTubeLiveManager.getInstance().setThumbnail(BitmapUtils.drawableToBitmap(resource));
                            return false;
                        }
                    }).into(mAvatarView);
        }
        // This hint doubles as the stream name when the title box is left empty.
        mStreamNameEdt.setHint(getString(R.string.channel_name_format, getString(R.string.app_name)));
        mStreamTarget.setText(YouTubeSettings.getSavedPrivacyLabel());
    }

    @OnClick
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_back:
                finish();
                break;
            case R.id.live_setting:
                startActivityForResult(new Intent(this, YoutubeLiveSettingActivity.class), REQUEST_SETTING_ACTIVITY);
                break;
            case R.id.live_create_close:
                // A broadcast is not set up while recording; the user only gets a toast.
                if (isRecording()) {
                    ToastUtils.showAppToastRes(R.string.recording_doesnt_support);
                } else {
                    new CreateBroadcastTask(this).execute();
                }
                break;
            case R.id.option_container:
                // The values list holds raw privacy values and the labels list their titles. The
                // loop indexes both by the values list's positions, so they must line up entry for
                // entry.
                ArrayList<String> broadcastPrivacyValues = YouTubeSettings.getPrivacyOptions();
                ArrayList<String> broadcastPrivacyTitle = YouTubeSettings.getPrivacyLabels();
                String[] broadcastPrivacyValuesArray = new String[broadcastPrivacyValues.size()];
                String[] broadcastPrivacyTitleArray = new String[broadcastPrivacyTitle.size()];
                for (int i = 0; i < broadcastPrivacyValues.size(); i++) {
                    // Despite its name, this array receives each value's label, which
                    // showListDialog uses as the summary.
                    broadcastPrivacyValuesArray[i] = YouTubeSettings.getPrivacyLabel(broadcastPrivacyValues.get(i));
                    broadcastPrivacyTitleArray[i] = broadcastPrivacyTitle.get(i);
                }
                // Marks the currently saved privacy as selected in the dialog.
                int currentIndex = YouTubeSettings.indexOfPrivacy(broadcastPrivacyValues);
                showListDialog(R.string.who_can_see_your_channel, broadcastPrivacyValuesArray,
                        broadcastPrivacyTitleArray, currentIndex, (dialog, selectedIndex) -> {
                            // The raw value is stored under youtube_privacy, where doInBackground
                            // reads it; only the label is shown.
                            SettingsStore.INSTANCE.putString("youtube_privacy", broadcastPrivacyValues.get(selectedIndex));
                            mStreamTarget.setText(YouTubeSettings.getPrivacyLabel(broadcastPrivacyValues.get(selectedIndex)));
                        });
                break;
        }
    }

    @Override
    protected void permissionCancel() {
        mStatus.setVisibility(View.INVISIBLE);
        mStartBtn.setVisibility(View.VISIBLE);
        mSettingBtn.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
        }
        if (mLiveService != null) {
            mLiveService.stopLive();
        }
    }

    public static final int REQUEST_SETTING_ACTIVITY = 1023;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SETTING_ACTIVITY:
                // Logging out in the settings screen also closes this screen.
                if (resultCode == YoutubeLiveSettingActivity.RESULT_LOGOUT) {
                    finish();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    // After the user grants access, the whole broadcast setup runs again from the
                    // start.
                    new CreateBroadcastTask(this).execute();
                } else {
                    ToastUtils.showAppToast(getString(R.string.failed_to_get_permission, getString(R.string.app_name)));
                }
                break;
        }
    }

    @Override
    public void onConnected() {
        // A connected service leads on to the permission request; the base class then ends in
        // startLive or permissionCancel.
        requestPermission();
    }


    @Override
    public void onConnecting() {
        mStatus.setText(getText(R.string.live_status_start));
    }

    @Override
    public void onError(String error) {
        mStatus.setText(getText(R.string.error_unknown));
    }

    @Override
    protected void startLive(int resultCode, Intent data) {
        mLiveService.startLive(resultCode, data);
        finish();
    }

    /**
     * Holds the activity only weakly so the background work does not keep a closed screen alive.
     * Each step returns early once the activity is gone.
     */
    private static class CreateBroadcastTask extends AsyncTask<Void, Void, String> {

        WeakReference<YoutubeCreateLiveActivity> activityRef;

        private CreateBroadcastTask(YoutubeCreateLiveActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            YoutubeCreateLiveActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            // An empty title falls back to the hint, so the stream is never created without a
            // name.
            String streamName = activity.mStreamNameEdt.getText().toString();
            if (TextUtils.isEmpty(streamName)) {
                streamName = activity.mStreamNameEdt.getHint().toString();
            }
            String streamDescription = activity.mStreamDescEdt.getText().toString();
            String description = activity.getString(R.string.app_install_url, activity.getString(R.string.app_name), "https://app.example/download");
            // A typed description goes first, then a newline, then the install text; with nothing
            // typed only the install text is sent.
            if (!TextUtils.isEmpty(streamDescription)) {
                description = streamDescription + "\n" + description;
            }
            String privacy = SettingsStore.INSTANCE.getString("youtube_privacy", YouTubeSettings.defaultPrivacy);
            String resolution = YouTubeSettings.getResolutionLabel();

            try {
                // The three calls run in order, and a throw from any of them skips the rest, so no
                // ingest URL is returned.
                YouTubeLiveManager.getInstance().createDefaultBroadcast();
                YouTubeLiveManager.getInstance().createBroadcast(streamName, description, privacy);
                return YouTubeLiveManager.getInstance().createIngestUrl(streamName, resolution);
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                // Only the liveStreamingNotEnabled reason brings up a dialog; other Google errors
                // are just logged.
                for (GoogleJsonError.ErrorInfo error : e.getDetails().getErrors()) {
                    if ("liveStreamingNotEnabled".equalsIgnoreCase(error.getReason())) {
                        activity.liveStreamingNotEnabled();
                        break;
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // Starts the intent from getIntent() under REQUEST_AUTHORIZATION; onActivityResult reruns
                // the task on RESULT_OK. Meanwhile null is returned, so the failure text also
                // shows.
                activity.startActivityIfNeeded(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String ingestUrl) {
            super.onPostExecute(ingestUrl);
            YoutubeCreateLiveActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A null or empty URL brings the setting button back and shows the error in a toast
            // and in the status line.
            if (TextUtils.isEmpty(ingestUrl)) {
                activity.mSettingBtn.setVisibility(View.VISIBLE);
                ToastUtils.showAppToastRes(R.string.cant_get_stream_url);
                activity.mStatus.setText(activity.getText(R.string.cant_get_stream_url));
            } else {
                // A non-empty URL means setup succeeded, so the live settings go to the service.
                activity.startStream();
            }
        }

        @Override
        protected void onPreExecute() {
            YoutubeCreateLiveActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The spinner turns 360 to 0 degrees every 450 ms, repeating until permissionCancel or
            // onDestroy cancels it.
            ObjectAnimator rotate = ObjectAnimator.ofFloat(activity.mLoadingView, View.ROTATION, 360, 0);
            // Each 450 ms turn runs at constant speed because of the linear interpolator.
            rotate.setDuration(450);
            rotate.setRepeatCount(ObjectAnimator.INFINITE);
            rotate.setRepeatMode(ObjectAnimator.RESTART);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.start();
            activity.mLoadingAnimator = rotate;
            // Start and setting are hidden while the task runs; the status line shows the setup
            // message in their place.
            activity.mSettingBtn.setVisibility(View.INVISIBLE);
            activity.mLoadingView.setVisibility(View.VISIBLE);
            activity.mStartBtn.setVisibility(View.INVISIBLE);
            activity.mStatus.setVisibility(View.VISIBLE);
            activity.mStatus.setText(activity.getText(R.string.setup_live_stream));
        }
    }

    /**
     * Reads the saved resolution into the manager before handing it over. If no service is bound,
     * nothing is passed on.
     */
    private void startStream() {
        YouTubeLiveManager.getInstance().setResolution(SettingsStore.INSTANCE.getInt("youtube_resolution", YouTubeSettings.defaultResolution));
        if (mLiveService != null) {
            mLiveService.setLiveSettings(YouTubeLiveManager.getInstance());
        }
    }

    /**
     * Called from doInBackground on the worker thread, so the dialog is built on the UI thread,
     * and not at all once the activity is closing. Both buttons and a plain dismiss all finish the
     * activity. Only the positive button opens the signup page, and only the negative one resets
     * the YouTube settings.
     */
    private void liveStreamingNotEnabled() {
        if (isDestroyed() || isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(YoutubeCreateLiveActivity.this,
                        getString(R.string.broadcast_create_error, getString(R.string.app_name)));

                messageDialog.setPositiveButton(R.string.setup_channel, (dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/live_streaming_signup"));
                    startActivity(browserIntent);
                    finish();
                });

                messageDialog.setNegativeButton(R.string.clear_data, (dialog, which) -> {
                    YouTubeSettings.resetSettings();
                    finish();
                });

                messageDialog.setOnDismissListener(dialog -> finish());
                messageDialog.show();
            }
        });
    }

    /**
     * Builds one OptionItem per summary, paired with the title at the same index. Only the item at
     * currentIndex is marked selected, so an index matching no item leaves all unselected.
     */
    private void showListDialog(@StringRes int titleRes,
                                String[] summaries,
                                String[] titles,
                                int currentIndex,
                                OptionDialog.OptionSelectListener listener) {
        ArrayList<OptionItem> dataList = new ArrayList<>(summaries.length);
        for (int i = 0; i < summaries.length; i++) {
            OptionItem item = new OptionItem(summaries[i], titles[i]);
            item.setState(currentIndex == i ? OptionItem.OptionState.STATE_SELECTED : OptionItem.OptionState.STATE_UNSELECTED);
            dataList.add(item);
        }
        mListDialog.setTitle(titleRes);
        mListDialog.populate(dataList, false);
        mListDialog.setListener(listener);
        mListDialog.show();
    }
}

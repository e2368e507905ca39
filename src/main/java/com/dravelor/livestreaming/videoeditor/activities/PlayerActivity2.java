/*
 * Plays one local video file with ExoPlayer and offers delete, share, a placeholder feature button
 * and back. onPreCreateInit resolves filePath from the launching intent through readFilePath, and
 * finishes the activity with a toast when no path results. onCreateInit relies on that path for
 * the title and for the player that initializePlayer builds. Two listeners tie playback end and
 * control visibility to the picker dialog and the navigation bar. Resume and pause send RecService
 * commands to hide and show its floating views, and onDestroy shows them again and releases the
 * player.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import java.io.File;

public class PlayerActivity2 extends BasePreviewActivity {
    @BindView(R.id.tv_title)
    RecTextView mTitle;
    @BindView(R.id.video_view)
    PlayerView playerView;
    /**
     * Path used for the title, the player source, delete and share; readFilePath sets it, and
     * onPreCreateInit finishes the screen unless it is non-empty.
     */
    private String filePath;
    /**
     * Set only when a video-type intent carries data; otherwise it stays null and is not read for
     * playback.
     */
    private Uri fileUri;
    /**
     * Null until initializePlayer runs, which is why onDestroy checks it before release.
     */
    private SimpleExoPlayer player;

    /**
     * Playback always uses filePath wrapped as a file URI, never fileUri, so a content URI plays
     * only through the path readFilePath derived from it.
     */
    private void initializePlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // The track selector is built from this context and the adaptive factory, then handed to
        // the player builder together with the bandwidth meter.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);

        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter).build();

        playerView.setPlayer(player);

        // Set before prepare so playback starts as soon as the source is ready, with no separate
        // play call.
        player.setPlayWhenReady(true);

        // Any player error shows the unsupported-file toast and closes the screen; the state
        // callback acts only on the ended state.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                ToastUtils.showAppToastRes(R.string.unsupported_file);
                PlayerActivity2.this.finish();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // playback has reached the end
                    case Player.STATE_ENDED:
                        // At the end of playback the same picker dialog as the share button opens
                        // for this file, and the navigation bar is shown again.
                        MediaPickerDialog.show(PlayerActivity2.this, MediaPickerDialog.SourceType.VIDEO, filePath);
                        PlayerActivity2.this.showNavigationBar();
                        break;
                }
            }
        });
        // Keeps the navigation bar in step with the player controls: shown while they are visible,
        // hidden otherwise.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    PlayerActivity2.this.showNavigationBar();
                } else {
                    PlayerActivity2.this.hideNavigationBar();
                }
            }
        });

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "PlayerView"));

        // new File(filePath) needs a non-null path; onCreateInit only uses this after
        // onPreCreateInit has rejected an empty one.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(filePath)));
        // Loading starts here; a failure in it reaches onPlayerError above, which closes the
        // screen.
        player.prepare(mediaSource);
    }

    /**
     * The "path" extra key must match the one readFilePath reads.
     */
    public static void startPlayer(Activity activity, String filePath) {
        Intent intent = new Intent(activity, PlayerActivity2.class);
        intent.putExtra("path", filePath);
        activity.startActivity(intent);
        // The same transition resource is used for enter and exit; the Context overload below has
        // no such call, since only an Activity can override its transition.
        activity.overridePendingTransition(2130771999, 2130771999);
    }

    public static void startPlayer(Context context, String filePath) {
        Intent intent = new Intent(context, PlayerActivity2.class);
        intent.putExtra("path", filePath);
        context.startActivity(intent);
    }



    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Two sources decide the path. An intent whose MIME type contains "video", such as
     * "video/mp4", gives a URI that StorageUtils maps to a path, falling back to the URI's own
     * path. Any other intent, such as one from startPlayer, must carry the "path" extra. A video
     * intent without data returns with filePath left null, which onPreCreateInit turns into the
     * error toast.
     */
    public void readFilePath(Intent intent) {
        String type = intent.getType();

        // opened through a video intent from another app
        if (!TextUtils.isEmpty(type) && type.contains("video")) {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            fileUri = data;
            filePath = StorageUtils.getPathFromUri(this, fileUri);
            if (!TextUtils.isEmpty(filePath)) {
                return;
            }
            // Fallback when StorageUtils returns an empty path: the URI's path component is used
            // as it stands.
            filePath = fileUri.getPath();
        } else {
            filePath = intent.getStringExtra("path");
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_preview_video;
    }

    /**
     * The view binding routes the delete, share, feature and back buttons to this one method, so
     * the switch tells them apart by view id.
     */
    @OnClick
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_button:
                // The plural title string is formatted with a count of 1 because exactly one file
                // is deleted here.
                FileDeleteDialog.showForFile(this, filePath, String.format(getString(R.string.str_delete_n_files), 1), getString(R.string.str_delete_file_content), new FileDeleteDialog.Callback() {
                    @Override
                    public void onDeleted() {
                        // The removed path is announced by broadcast before the screen closes.
                        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_RECORDER", filePath);
                        PlayerActivity2.this.finish();
                    }
                });
                break;
            case R.id.share_button:
                MediaPickerDialog.show(this, MediaPickerDialog.SourceType.VIDEO, filePath);
                break;
            case R.id.feature_button:
                ToastUtils.showAppToast("In the development progress");
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onCreateInit() {
        super.onCreateInit();
        // Hides the floating views while the player is in front; onPause and onDestroy send the
        // matching show command.
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW");

        mTitle.setText(FileUtils.getFileName(filePath));

        initializePlayer();
    }

    @Override
    protected void onDestroy() {
        RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW");
        super.onDestroy();
        // player is null if initializePlayer never ran.
        if (player != null)
            player.release();
        DialogRateActivity.show(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW");
    }

    @Override
    protected boolean onPreCreateInit() {
        if (getIntent() == null) {
            finish();
            return true;
        }

        readFilePath(getIntent());
        // TextUtils.isEmpty catches both null (no data or no extra) and an empty string.
        if (TextUtils.isEmpty(filePath)) {
            ToastUtils.showAppToastRes(R.string.unsupported_file);
            finish();
            return true;
        }
        return super.onPreCreateInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW");
    }
}

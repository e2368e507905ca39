/*
 * Plays one video in a RecVideoView with a top bar, a media control strip and a play/pause button.
 * onPreCreateInit reads the path from either a viewed video Uri or a path extra, and finishes when
 * none is found. onCreateInit sets the video path and wires listeners so that preparation starts
 * playback, errors close the screen, completion offers the share picker and taps toggle the bars.
 * hideButtonRunnable fades the button and hides the bars 2000 ms after playback starts, after the
 * bars are shown or after a seek ends, and is removed when playback pauses or a seek begins. The
 * recording service's floating views are hidden while this screen is in front.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.ui.player.RecMediaController;
import com.dravelor.livestreaming.videoeditor.ui.player.RecVideoView;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

/**
 *
 * Playing video
 */
public class PlayerActivity extends BasePreviewActivity {
    @BindView(R.id.top_bar)
    View mActionBarLayout;
    @BindView(R.id.media_control)
    RecMediaController mMediaController;
    @BindView(R.id.play_btn)
    ImageView mPlayBtn;
    @BindView(R.id.tv_title)
    RecTextView mTitle;
    @BindView(R.id.video_view)
    RecVideoView mVideoView;
    /**
     * Local path used for playback, the title, delete and share; set by readFilePath.
     */
    private String filePath;
    /**
     * Set only when the Intent carries a video type and a data Uri.
     */
    private Uri fileUri;
    /**
     * Posted with a 2000 ms delay to fade the play button and hide the bars; hideNavigationBar
     * also removes it, so a pending copy cannot fire again afterwards.
     */
    private Runnable hideButtonRunnable = new Runnable() {
        @Override
        public void run() {
            hideNavigationBar();
        }
    };

    /**
     * Pausing removes the pending hide, so the button and bars stay as they are while paused.
     */
    private void pausePlayer() {
        mVideoView.pause();
        mMediaController.hideControls();
        mPlayBtn.setImageResource(R.drawable.ic_player_play);
        TaskExecutor.getInstance().removeCallbacks(hideButtonRunnable);
    }

    private void resumePlayer() {
        mVideoView.resumePlayback();
        mMediaController.showControls();
        mPlayBtn.setImageResource(R.drawable.ic_player_pause);
    }

    private void startPlayer() {
        mVideoView.start();
        mMediaController.showControls();
        // The play button is shown only if the view reports that playback can pause.
        mPlayBtn.setVisibility(mVideoView.canPause() ? View.VISIBLE : View.GONE);
        mPlayBtn.setImageResource(R.drawable.ic_player_pause);
        TaskExecutor.getInstance().postDelayed(hideButtonRunnable, 2000);
    }

    /**
     * Passes the path as the "path" extra that readFilePath reads, and overrides the transition;
     * the Context variant below does neither the override nor anything else.
     */
    public static void startPlayer(Activity activity, String path) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
        activity.overridePendingTransition(2130771999, 2130771999);
    }

    public static void startPlayer(Context context, String path) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * For an Intent whose MIME type contains video, the data Uri is kept in fileUri and resolved
     * to a file path, falling back to the Uri's own path when that is empty. Any other Intent
     * supplies the "path" extra. A video Intent with no data leaves filePath null, and
     * onPreCreateInit treats that as failure.
     */
    public void readFilePath(Intent intent) {
        String type = intent.getType();
        if (!TextUtils.isEmpty(type) && type.contains("video")) {
            Uri uri;
            if ((uri = intent.getData()) == null) return;
            fileUri = uri;
            filePath = StorageUtils.getPathFromUri(this, uri);

            if (!TextUtils.isEmpty(filePath)) return;
            filePath = fileUri.getPath();
        } else {
            filePath = intent.getStringExtra("path");
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_player;
    }

    @Override
    public void hideNavigationBar() {
        // Animating alpha to 0 over 150 ms fades the button instead of removing it, so
        // showNavigationBar can fade it back in.
        mPlayBtn.clearAnimation();
        mPlayBtn.animate().alpha(0).setDuration(150);
        super.hideNavigationBar();
        TaskExecutor.getInstance().removeCallbacks(hideButtonRunnable);
    }

    @OnClick
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.feature_button:
                ToastUtils.showAppToast("In the development progress");
                break;
            case R.id.play_btn:
                // A playing video pauses; a stopped one goes through startPlayer, which also
                // reschedules the fade; any other state resumes.
                if (mVideoView.isPlaying()) {
                    pausePlayer();
                } else if (mVideoView.isPlaybackStopped()) {
                    startPlayer();
                } else {
                    resumePlayer();
                }
                break;
            case R.id.delete_button:
                // After the dialog deletes the file, a removal broadcast carries the path and the
                // screen closes.
                FileDeleteDialog.showForFile(this, filePath, String.format(getString(R.string.str_delete_n_files)
                        , 1), getString(R.string.str_delete_file_content), new FileDeleteDialog.Callback() {
                    @Override
                    public void onDeleted() {
                        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_RECORDER", filePath);
                        finish();
                    }
                });
                break;
            case R.id.share_button:
                // Playback is paused before the share picker opens.
                pausePlayer();
                MediaPickerDialog.show(this, MediaPickerDialog.SourceType.VIDEO, filePath);
        }
    }

    @Override
    public void onCreateInit() {
        super.onCreateInit();
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW");
        setActionBarLayout(mActionBarLayout);
        setOptionLayout(mMediaController);
        mTitle.setText(FileUtils.getFileName(filePath));
        mVideoView.setVideoPath(filePath);
        // Once prepared, the seek bar maximum becomes the duration in milliseconds and playback
        // starts without a tap.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaController.setMax(mp.getDuration());
                startPlayer();
            }
        });
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called; a toast is shown and the screen closes.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.showAppToastRes(R.string.unsupported_file);

                finish();
                return true;
            }
        });
        mVideoView.setToggleListener(new RecVideoView.ToggleListener() {
            @Override
            public void onToggle() {
                toggleBars();
            }
        });
        // At the end of playback the controls hide, the button returns to play, the share picker
        // opens and the bars are shown, which schedules the button fade again.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaController.hideControls();
                mPlayBtn.setImageResource(R.drawable.ic_player_play);
                MediaPickerDialog.show(PlayerActivity.this, MediaPickerDialog.SourceType.VIDEO, filePath);
                showNavigationBar();
            }
        });
        mMediaController.setPlayer(mVideoView);
        // Touching the seek bar cancels the pending fade, and releasing it reschedules the fade
        // 2000 ms later, so the button stays visible while seeking.
        mMediaController.setListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TaskExecutor.getInstance().removeCallbacks(hideButtonRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TaskExecutor.getInstance().postDelayed(hideButtonRunnable, 2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Shows the floating views again, releases the player if the view was bound, then shows
        // the rating screen.
        RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW");
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.release();
        }
        DialogRateActivity.show(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses playback and cancels the fade; onResume does not resume
        // playback, so the user presses play.
        pausePlayer();
        RecService.sendCommand(this, "RecService.CMD_SHOW_ALL_FLOAT_VIEW");
    }

    @Override
    protected boolean onPreCreateInit() {
        // Returns true after calling finish when there is no Intent or no usable path; otherwise
        // the result comes from the base class.
        if (getIntent() == null) {
            finish();
            return true;
        } else {
            readFilePath(getIntent());
            if (TextUtils.isEmpty(filePath)) {
                finish();
                return true;
            }
            return super.onPreCreateInit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecService.sendCommand(this, "RecService.CMD_HIDE_ALL_FLOAT_VIEW");
    }

    @Override
    public void showNavigationBar() {
        mPlayBtn.clearAnimation();
        // Fades the button back in over 150 ms and schedules it to fade out again after 2000 ms.
        mPlayBtn.animate().alpha(1).setDuration(150);
        super.showNavigationBar();
        TaskExecutor.getInstance().postDelayed(hideButtonRunnable, 2000);
    }
}

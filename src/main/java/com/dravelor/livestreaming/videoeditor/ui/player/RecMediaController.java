/*
 * A horizontal row of elapsed time, seek bar and total time that mirrors a RecVideoView's position
 * and seeks it when the user drags. showControls starts a self-reposting runnable that copies the
 * player's position into the bar and the elapsed label every 500 ms until hideControls or
 * detachment removes it. Every seek bar callback is passed on to the optional listener after local
 * handling. setPlayer and setMax should come before showControls: with no player each update
 * returns early, and the bar caps progress at its max.
 */
package com.dravelor.livestreaming.videoeditor.ui.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;

/**
 * Seek bar with the played and total time, bound to a RecVideoView: while the controls are shown
 * it follows the playback position; dragging it seeks the video.
 */
public class RecMediaController extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Milliseconds between position reads while the controls are shown.
     */
    private static final long UPDATE_INTERVAL = 500;

    private final TextView mTimeView;
    private final SeekBar mSeekBar;
    private final TextView mDurationView;
    private RecVideoView mPlayer;
    private SeekBar.OnSeekBarChangeListener mListener;
    /**
     * True while a finger holds the thumb; updateProgress skips then, so a periodic read never
     * pulls the thumb back from under the finger.
     */
    private boolean mTracking;

    /**
     * Reposts itself, so the chain runs until removeCallbacks drops the pending post.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public RecMediaController(Context context) {
        this(context, null);
    }

    public RecMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTimeView = createTimeView(context);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mDurationView = createTimeView(context);
        addView(mTimeView);
        // Width 0 with weight 1 gives the bar all the width the two labels leave.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mDurationView);
    }

    private static TextView createTimeView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setText(BitmapUtils.formatDuration(0, false));
        return view;
    }

    public void setPlayer(RecVideoView player) {
        mPlayer = player;
    }

    public void setListener(SeekBar.OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Bar units become milliseconds, the same units getCurrentPosition returns and seekTo takes.
     */
    public void setMax(int durationMs) {
        mSeekBar.setMax(durationMs);
        mDurationView.setText(BitmapUtils.formatDuration(durationMs, false));
    }

    /**
     * Starts following the playback position.
     */
    public void showControls() {
        // Removing first keeps a second showControls call from starting a second chain that would
        // update twice per interval.
        removeCallbacks(mUpdateRunnable);
        post(mUpdateRunnable);
    }

    /**
     * Stops following the playback position; the bar keeps the last one.
     */
    public void hideControls() {
        removeCallbacks(mUpdateRunnable);
        // One last read, so the bar shows the position at the moment of hiding.
        updateProgress();
    }

    private void updateProgress() {
        if (mPlayer == null || mTracking) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        // This fires onProgressChanged with fromUser false, so the player is not sought, but the
        // listener is still told.
        mSeekBar.setProgress(position);
        mTimeView.setText(BitmapUtils.formatDuration(position, false));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the programmatic changes from updateProgress would otherwise seek
        // the video to where it already is.
        if (fromUser && mPlayer != null) {
            mPlayer.seekTo(progress);
            mTimeView.setText(BitmapUtils.formatDuration(progress, false));
        }
        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
        if (mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTracking = false;
        if (mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the update chain with the view, so no post keeps running after detachment.
        removeCallbacks(mUpdateRunnable);
        super.onDetachedFromWindow();
    }
}

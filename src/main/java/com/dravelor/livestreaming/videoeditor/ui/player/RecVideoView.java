package com.dravelor.livestreaming.videoeditor.ui.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * VideoView that knows whether playback has stopped (not started yet or run to the end), resumes a
 * paused video, and reports taps so the screen can toggle its bars.
 */
public class RecVideoView extends VideoView {

    public interface ToggleListener {
        void onToggle();
    }

    private ToggleListener mToggleListener;
    private boolean mStopped = true;

    public RecVideoView(Context context) {
        super(context);
    }

    public RecVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mStopped = true;
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    /**
     * Starts from the beginning when playback had stopped.
     */
    @Override
    public void start() {
        if (mStopped) {
            seekTo(0);
        }
        mStopped = false;
        super.start();
    }

    /**
     * Continues a paused video from where it was.
     */
    public void resumePlayback() {
        mStopped = false;
        super.start();
    }

    public boolean isPlaybackStopped() {
        return mStopped;
    }

    public void setToggleListener(ToggleListener listener) {
        mToggleListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mToggleListener != null) {
            mToggleListener.onToggle();
        }
        return true;
    }

    public void release() {
        mStopped = true;
        stopPlayback();
    }
}

package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;

/**
 * Record button of the home screen: a record icon, or while recording a stop icon with the elapsed
 * time under it.
 */
public class HomePageRecView extends FrameLayout {
    private ImageView iconView;
    private TextView timeText;
    private boolean recording;

    public HomePageRecView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        timeText = new TextView(context);
        timeText.setTextColor(getResources().getColor(R.color.home_rec_time));
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setRecordingMode(false);
    }

    public void setRecordingMode(boolean recording) {
        this.recording = recording;
        iconView.setImageResource(recording ? R.drawable.home_rec_stop : R.drawable.home_rec_start);
        timeText.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    public boolean isRecording() {
        return recording;
    }

    public void setDuration(long duration) {
        timeText.setText(BitmapUtils.formatDuration(duration, false));
    }
}

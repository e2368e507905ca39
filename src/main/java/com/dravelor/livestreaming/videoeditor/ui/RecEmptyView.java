package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * Empty-list view: an icon above a message, with a default of each until a setter replaces it.
 */
public class RecEmptyView extends LinearLayout {
    private final ImageView iconView;
    private final TextView messageView;

    public RecEmptyView(Context context) {
        this(context, null);
    }

    public RecEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.rec_empty_icon_size);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.rec_empty_icon);
        addView(iconView, new LayoutParams(iconSize, iconSize));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(getResources().getColor(R.color.rec_empty_text));
        messageView.setText(R.string.rec_empty_message);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.padding_default);
        addView(messageView, params);
    }

    public void setIcon(@DrawableRes int iconRes) {
        iconView.setImageResource(iconRes);
    }

    public void setMessage(@StringRes int messageRes) {
        messageView.setText(messageRes);
    }
}

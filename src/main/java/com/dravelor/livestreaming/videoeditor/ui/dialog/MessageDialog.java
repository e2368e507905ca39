/*
 * Shows a caller-supplied message in a centred dialog built on the shared message layout, with a
 * feedback icon, the title view hidden and a fixed width. No buttons are added here, and a touch
 * outside cancels it.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;

public class MessageDialog extends RecDialog {

    public MessageDialog(@NonNull Context context, String message) {
        super(context);
        setDialogTitle(null);
        setCanceledOnTouchOutside(true);
        View centreView = LayoutInflater.from(context).inflate(R.layout.layout_message_dialog, null);
        ((ImageView) centreView.findViewById(R.id.image)).setImageResource(R.drawable.icon_notify_feedback);
        centreView.findViewById(R.id.title).setVisibility(View.GONE);
        TextView messageView = centreView.findViewById(R.id.message);
        setPanelView(centreView);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.alert_dialog_width));
        messageView.setText(message);
    }
}

/*
 * Builds a centred confirmation dialog on the shared message layout, with an error icon, the title
 * view hidden, fixed delete-confirmation text and a cancel button that has no listener. The
 * constructor adds no confirm button; a caller adds it through setConfirmListener before showing
 * the dialog.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;

public class ConfirmDialog extends RecDialog {

    public ConfirmDialog(@NonNull Context context) {
        super(context);
        setDialogTitle(null);
        setCanceledOnTouchOutside(true);
        View centreView = LayoutInflater.from(context).inflate(R.layout.layout_message_dialog, null);
        ((ImageView) centreView.findViewById(R.id.image)).setImageResource(R.drawable.icon_chat_error);
        centreView.findViewById(R.id.title).setVisibility(View.GONE);
        TextView messageView = centreView.findViewById(R.id.message);
        messageView.setText(R.string.delete_confirm);
        setPanelView(centreView);
        setNegativeButton(R.string.cancel, null);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.alert_dialog_width));
    }

    /**
     * Adds the positive button labelled with the confirm string; the given listener receives that
     * click.
     */
    public void setConfirmListener(DialogInterface.OnClickListener listener) {
        super.setPositiveButton(R.string.confirm, listener);
    }
}

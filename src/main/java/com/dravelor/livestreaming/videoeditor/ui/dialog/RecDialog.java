/*
 * RecDialog inflates one frame layout in its constructor, keeps its title, close button, content
 * panel, button row and two buttons in fields, and makes that frame the dialog's whole content.
 * Callers then put their own view in the content panel and fill the frame through the setters.
 * Both button setters go through bindButton and showButton, which set the text, show the button
 * and the row, and run the listener before dismissing. The window setters work on getWindow() and
 * do nothing while it is null. RecDialogBuilder keeps its settings until build applies them to a
 * new dialog.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * Dialog with its own frame: a title row with a close button, a content panel and a row of
 * negative/positive buttons. A button calls its listener and then dismisses the dialog.
 */
public class RecDialog extends Dialog {
    /**
     * Both fields hold the constructor's argument; the frame is inflated through getContext()
     * instead.
     */
    protected Context mContext;
    protected Context context;
    protected ViewGroup mContentPanel;
    /**
     * bindButton casts this to TextView, so the layout's positive button must be a TextView or
     * setPositiveButton throws ClassCastException.
     */
    protected View mPositiveBtn;
    private final TextView titleView;
    private final View closeBtn;
    private final View buttonPanel;
    private final TextView negativeBtn;

    public RecDialog(@NonNull Context context) {
        super(context, R.style.RecDialogTheme);
        this.mContext = context;
        this.context = context;
        // getContext() wraps the argument with RecDialogTheme, so the frame's views get that
        // theme's attributes.
        View frame = LayoutInflater.from(getContext()).inflate(R.layout.rec_dialog_frame, null);
        titleView = frame.findViewById(R.id.rec_dialog_title);
        closeBtn = frame.findViewById(R.id.rec_dialog_close);
        mContentPanel = frame.findViewById(R.id.rec_dialog_content);
        buttonPanel = frame.findViewById(R.id.rec_dialog_buttons);
        mPositiveBtn = frame.findViewById(R.id.rec_dialog_positive);
        negativeBtn = frame.findViewById(R.id.rec_dialog_negative);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs any OnCancelListener and then dismisses; the button listeners are
                // not called.
                cancel();
            }
        });
        // Callers change the panel through setPanelView, not setContentView, so the title and
        // button rows stay.
        super.setContentView(frame);
    }

    public void setPanelView(View view) {
        // Clearing the panel first makes a second call replace the earlier view rather than stack
        // under it.
        mContentPanel.removeAllViews();
        mContentPanel.addView(view);
    }

    public void setWidth(int width) {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setCloseButtonVisibility(boolean visible) {
        closeBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDialogTitle(String title) {
        titleView.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so either hides the title view.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only this overload is overridden: setTitle(int) fills the frame's title view, while
     * setTitle(CharSequence) still sets the window title.
     */
    @Override
    public void setTitle(int titleId) {
        setDialogTitle(getContext().getString(titleId));
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        bindButton((TextView) mPositiveBtn, textId, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        bindButton(negativeBtn, textId, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindButton(TextView button, int textId, final DialogInterface.OnClickListener listener, final int which) {
        showButton(button, buttonPanel, textId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. With a null
                    // listener a tap only dismisses.
                    listener.onClick(RecDialog.this, which);
                }
                dismiss();
            }
        });
    }

    /** Shows a frame button and the button row; RecPopupDialog's frame uses it too. */
    static void showButton(TextView button, View buttonPanel, int textId, View.OnClickListener onClick) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        // The row is shown again even after the builder hid it: build with setShowButtons(false),
        // then call setPositiveButton, and the row appears with that button.
        buttonPanel.setVisibility(View.VISIBLE);
        button.setOnClickListener(onClick);
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    public void setAnimationStyle(int style) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(style);
        }
    }

    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    public void setContentPadding(int padding) {
        mContentPanel.setPadding(padding, padding, padding, padding);
    }

    private void setButtonsShown(boolean shown) {
        buttonPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a RecDialog without a title, for a content view of the caller's.
     */
    public static class RecDialogBuilder {
        /**
         * With the defaults, build makes a dialog that cancels on back and on an outside touch,
         * and it leaves the button row as the layout defines it.
         */
        private final Context context;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private boolean showButtons = true;
        private View contentView;

        public RecDialogBuilder(Context context) {
            this.context = context;
        }

        public RecDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public RecDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public RecDialogBuilder setShowButtons(boolean showButtons) {
            this.showButtons = showButtons;
            return this;
        }

        public RecDialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public RecDialog build() {
            RecDialog dialog = new RecDialog(context);
            // Order matters: Dialog.setCanceledOnTouchOutside(true) also makes the dialog
            // cancelable. Calling setCancelable afterwards keeps cancelable=false from being
            // overridden, so the dialog stays non-cancelable with canceledOnTouchOutside=true.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            // Without a content view, the panel keeps whatever the frame layout put in it.
            if (contentView != null) {
                dialog.setPanelView(contentView);
            }
            if (!showButtons) {
                dialog.setButtonsShown(false);
            }
            return dialog;
        }
    }
}

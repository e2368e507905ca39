// Stand-in for the admatrix ad SDK: the exit dialog, with no ad in it but working Exit and Cancel
// buttons.
package com.android.library.admatrix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.library.admatrix.AdUnits;

public class ExitAdDialog extends Dialog {
    private OnExitListener listener;

    public ExitAdDialog(Activity activity) {
        super(activity);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button(activity, "Exit", true));
        buttons.addView(button(activity, "Cancel", false));
        setContentView(buttons);
    }

    private Button button(Activity activity, String text, final boolean exit) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener == null) {
                dismiss();
            } else if (exit) {
                listener.onExit();
            } else {
                listener.onCancel();
            }
        });
        return button;
    }

    public void setAdUnits(AdUnits adUnits) {
    }

    public void setOnExitListener(OnExitListener listener) {
        this.listener = listener;
    }

    public void loadAds() {
    }

    public interface OnExitListener {
        void onExit();

        void onCancel();
    }
}

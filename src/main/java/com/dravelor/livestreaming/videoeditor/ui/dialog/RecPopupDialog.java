/*
 * Shows a dialog-style panel in its own full-screen, dimmed overlay window, which it adds to and
 * removes from the WindowManager itself rather than going through an Activity. The constructor
 * builds the window parameters and inflates the frame. setPanelView attaches the frame to this
 * view the first time it is called, so a panel must be set before showPopup for anything but the
 * dimmed backdrop to appear. The close button, the two buttons, the back key and outside touches
 * all end in dismissPopup. The showing flag guards against adding or removing the window twice,
 * and dismissPopup calls the dismiss listener last.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

/**
 * Dialog-like popup shown as a full-screen overlay window, so it can be opened from a Service or a
 * BroadcastReceiver. The framed panel (title, close button, content, buttons) sits in the centre;
 * the back key dismisses it, and so does a touch outside the panel when allowed.
 */
public class RecPopupDialog extends FrameLayout {
    protected Context mContext;
    protected Context context;
    protected WindowManager.LayoutParams windowParams;
    private final WindowManager windowManager;
    private final View frame;
    private final FrameLayout.LayoutParams frameParams;
    private final ViewGroup contentPanel;
    private final TextView titleView;
    private final View closeBtn;
    private final View buttonPanel;
    private final TextView positiveBtn;
    private final TextView negativeBtn;
    private boolean canceledOnTouchOutside;
    private boolean showing;
    private DismissListener dismissListener;

    public RecPopupDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window covers the whole screen, and FLAG_DIM_BEHIND with dimAmount 0.5 darkens
        // everything behind it to half brightness. FLAG_NOT_FOCUSABLE is not set, so the window
        // takes key focus and the back key reaches dispatchKeyEvent.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                DeviceUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        windowParams.dimAmount = 0.5f;
        // A value of 0 gives no window animation resource, so the popup appears and disappears at
        // once.
        windowParams.windowAnimations = 0;

        // Passing this as the root with attachToRoot false resolves the layout's XML attributes
        // without attaching the frame. setContentView attaches it later with frameParams.
        frame = LayoutInflater.from(context).inflate(R.layout.rec_dialog_frame, this, false);
        // Wraps the panel's size and centres it in the full-screen window. setWidth can later
        // change the width in this same params object.
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        titleView = frame.findViewById(R.id.rec_dialog_title);
        closeBtn = frame.findViewById(R.id.rec_dialog_close);
        contentPanel = frame.findViewById(R.id.rec_dialog_content);
        buttonPanel = frame.findViewById(R.id.rec_dialog_buttons);
        positiveBtn = frame.findViewById(R.id.rec_dialog_positive);
        negativeBtn = frame.findViewById(R.id.rec_dialog_negative);
        // Touches on the panel stop there and never count as outside touches.
        frame.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        // Lets requestFocus in showPopup succeed so that this view receives key events, including
        // back.
        setFocusableInTouchMode(true);
    }

    public void setPanelView(View panel) {
        setContentView(panel);
    }

    /**
     * Puts the panel into the frame's content area. Subclasses may place it themselves instead.
     */
    protected void setContentView(View panel) {
        // Clearing first makes a repeated call replace the panel instead of stacking a second one
        // under it.
        contentPanel.removeAllViews();
        contentPanel.addView(panel);
        // The frame is added only once, because adding a view that already has a parent throws
        // IllegalStateException.
        if (frame.getParent() == null) {
            addView(frame, frameParams);
        }
    }

    public void setTitle(int titleId) {
        setTitle(mContext.getString(titleId));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title view entirely, so no blank row takes up space.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    public void setCloseButtonVisibility(boolean visible) {
        closeBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setWidth(int width) {
        frameParams.width = width;
        // Once the frame is attached, re-setting the params triggers a new layout. Before that,
        // the changed width simply takes effect when setContentView adds the frame.
        if (frame.getParent() != null) {
            frame.setLayoutParams(frameParams);
        }
    }

    public void setPositiveButton(int textId, ButtonClickListener listener) {
        bindButton(positiveBtn, textId, listener);
    }

    public void setNegativeButton(int textId, ButtonClickListener listener) {
        bindButton(negativeBtn, textId, listener);
    }

    /**
     * Each button first runs its listener, if one is set, and then always dismisses the popup, so
     * a listener never has to close the dialog itself.
     */
    private void bindButton(TextView button, int textId, final ButtonClickListener listener) {
        RecDialog.showButton(button, buttonPanel, textId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(RecPopupDialog.this);
                }
                dismissPopup();
            }
        });
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void showPopup() {
        // Adding the same view to the WindowManager a second time would throw, so repeated calls
        // are ignored.
        if (showing) {
            return;
        }
        try {
            // If addView throws, the error is only logged and showing stays false, so a later call
            // can try again.
            windowManager.addView(this, windowParams);
            showing = true;
            requestFocus();
        } catch (Exception e) {
            Logger.log("RecPopupDialog", "show failed: " + e.getMessage());
        }
    }

    public void dismissPopup() {
        if (!showing) {
            return;
        }
        // The flag is cleared before the window is removed, so a dismissPopup reached again from
        // the listener returns early. The listener runs even if the removal threw.
        showing = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            Logger.log("RecPopupDialog", "dismiss failed: " + e.getMessage());
        }
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    public boolean isPopupShowing() {
        return showing;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed on both down and up so that it never reaches anything else, and
        // it dismisses only on up so that one press closes the popup exactly once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismissPopup();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no panel consumed reach here, so they are outside the panel.
        if (event.getAction() == MotionEvent.ACTION_UP && canceledOnTouchOutside) {
            dismissPopup();
        }
        // Returning true for ACTION_DOWN is what makes the matching ACTION_UP arrive here, whether
        // or not outside touches cancel.
        return true;
    }

    public interface DismissListener {
        void onDismissed(RecPopupDialog dialog);
    }

    public interface ButtonClickListener {
        void onConfirm(RecPopupDialog dialog);
    }
}

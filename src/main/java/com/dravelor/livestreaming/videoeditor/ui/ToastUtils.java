/*
 * Shows short or given-length toasts built from the custom layout_custom_toast view. The app-level
 * methods take their context from BaseApplication.getContext(), and the Res variants resolve a
 * string resource first. Every path ends in showToast.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.R;

/**
 * Utility class for showing {@link Toast}
 */
public class ToastUtils {


    public static void showAppToast(String message) {
        showToast(BaseApplication.getContext(), message, Toast.LENGTH_SHORT);
    }

    public static void showAppToastRes(int textRes) {
        showToast(BaseApplication.getContext(), BaseApplication.getContext().getString(textRes), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        // A fresh view is inflated for each toast. Because there is no parent, layout params on
        // the layout's root are not applied.
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.layout_custom_toast, null);
        TextView tvMessage = toastLayout.findViewById(R.id.tv_toast);
        tvMessage.setText(message);
        // setView replaces the standard toast look with the inflated layout, and setDuration
        // accepts Toast.LENGTH_SHORT or LENGTH_LONG.
        Toast toast = new Toast(context);
        toast.setView(toastLayout);
        toast.setDuration(duration);
        toast.show();
    }

    public static void showToastRes(Context context, int textRes) {
        showToast(context, context.getString(textRes), Toast.LENGTH_SHORT);
    }
}

/*
 * Asks the user to confirm deletion of one or more files, deletes them on a background thread when
 * confirmed, and reports the outcome with a toast. Callers go through the two static helpers. The
 * private constructor builds the panel and shows the popup itself, so no instance is handed back.
 * Confirming queues the deletion, notifies the Callback and closes the popup in that order, so the
 * callback runs before the deletion task has finished.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.io.File;
import java.util.ArrayList;

public class FileDeleteDialog extends RecPopupDialog implements RecPopupDialog.ButtonClickListener {
    private final Callback listener;
    private final ArrayList<String> paths;
    private final TextView messageView;
    private final String successMessage;

    public static void showForFile(Context context, String path, String message, String successMessage, Callback listener) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        new FileDeleteDialog(context, paths, message, successMessage, listener);
    }

    public static void showForFiles(Context context, ArrayList<String> paths, String message, String successMessage, Callback listener) {
        new FileDeleteDialog(context, paths, message, successMessage, listener);
    }

    /**
     * The dialog is its own ButtonClickListener for the delete button, so onConfirm is the only
     * route into deleteFiles; the cancel button has no listener.
     */
    private FileDeleteDialog(@NonNull Context context, ArrayList<String> paths, String message, String successMessage, Callback listener) {
        super(context);
        setTitle(null);
        setCanceledOnTouchOutside(true);
        View panel = LayoutInflater.from(context).inflate(R.layout.layout_message_dialog, null);
        ((ImageView)panel.findViewById(R.id.image)).setImageResource(R.drawable.icon_chat_error);
        panel.findViewById(R.id.title).setVisibility(View.GONE);
        messageView = panel.findViewById(R.id.message);
        setPanelView(panel);
        setPositiveButton(R.string.delete, this);
        setNegativeButton(R.string.cancel, null);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.alert_dialog_width));
        this.paths = paths;
        messageView.setText(message);
        this.listener = listener;
        this.successMessage = successMessage;
        showPopup();
    }

    private synchronized void deleteFiles(final ArrayList<String> paths) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // success turns true once any non-empty path is deleted. With three paths where
                // one deletion fails, the success message still shows; an empty list, or failures
                // on every path, show the retry text.
                boolean success = false;
                for (String path : paths) {
                    if (!TextUtils.isEmpty(path) && StorageUtils.deleteRecursively(new File(path))) {
                        success = true;
                    }
                }
                showResultToast(success);
            }
        });
    }

    private void showResultToast(final boolean success) {
        // The toast is posted to the main thread because the deletion loop runs on an executor
        // thread.
        TaskExecutor.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showAppToast(success ? successMessage : mContext.getString(R.string.try_again));
            }
        });
    }

    @Override
    public void onConfirm(RecPopupDialog dialog) {
        deleteFiles(paths);
        if (listener != null) {
            listener.onDeleted();
        }
        dismissPopup();
    }

    public interface Callback {
        void onDeleted();
    }
}

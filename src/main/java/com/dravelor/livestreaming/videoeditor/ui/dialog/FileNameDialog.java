/*
 * Shows a text-entry dialog for a file name. The constructor inflates the panel, wires the input
 * field, and sets up an OK button that hands the typed text to the registered callback and then
 * dismisses. As the user types, a text watcher strips every character matched by RE and disables
 * OK while the field is empty. setFileName fills the field and selects it. Set the callback before
 * the user presses OK, because with a null callback the text is dropped.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;

import java.util.regex.Pattern;

public class FileNameDialog extends RecDialog {

    public interface InputCallback {
        void onConfirm(String content);
    }

    private EditText input;
    private InputCallback callback;

    public FileNameDialog(@NonNull Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_file_name, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindInput(contentView);
        setPanelView(contentView);
        // The text passed to onConfirm has already gone through the watcher, because every change
        // to the field, including setFileName, triggers onTextChanged.
        setPositiveButton(R.string.file_name_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm(input.getText().toString());
                }
                dismiss();
            }
        });
        // No listener is given for cancel, so the callback is never told when the user cancels.
        setNegativeButton(R.string.file_name_cancel, null);
        setCanceledOnTouchOutside(true);
    }

    /**
     * The class matches backslash, slash, colon, asterisk, question mark, angle brackets, pipe and
     * double quote. The four backslashes in the literal become one escaped backslash in the regex.
     */
    private static final String RE = "[\\\\/:*?<>|\"]";

    /**
     * Compiles RE on each call and removes every match, so "a:b?.mp4" becomes "ab.mp4". Input made
     * only of restricted characters becomes empty.
     */
    private String sanitize(String fileName) {
        Pattern restrictedCharacters = Pattern.compile(RE);
        return restrictedCharacters.matcher(fileName).replaceAll("");
    }

    private void bindInput(View contentView) {
        input = contentView.findViewById(R.id.et_ddi_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sanitize = sanitize(s.toString());
                // setText below runs this watcher again. On that second pass nothing is stripped,
                // so this inequality check is what ends the recursion.
                if (!TextUtils.equals(sanitize, s.toString())) {
                    ToastUtils.showAppToast(getContext().getString(R.string.file_name_invalid_chars, "* \\ / \" : ? | < >"));
                    input.setText(sanitize);
                    // setText resets the cursor, so it is moved to the end of the cleaned text.
                    input.setSelection(input.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPositiveBtn.setEnabled(s.toString().length() > 0);
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // getWindow can be null, so the keyboard request is skipped in that case.
                if (hasFocus && getWindow() != null) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    /**
     * The text passes through the watcher, so a name with restricted characters is stripped and
     * triggers the toast. Selecting all lets the first keystroke replace the whole name.
     */
    public void setFileName(String fileName) {
        input.setText(fileName);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        input.selectAll();
    }
}

/*
 * Hosts a share dialog for a recorded file inside its own activity, so that any Context can show
 * it. show passes the path as an extra, onPreCreateInit builds the dialog from that extra, and
 * dismissing the dialog finishes the activity.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog;

public class DialogRecordResultActivity extends BaseActivity {

    public static void show(Context context, String path) {
        Intent intent = new Intent(context, DialogRecordResultActivity.class);
        intent.putExtra("path", path);
        // NEW_TASK lets show be called with a Context that is not an activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        // Returns 0 because the dialog built in onPreCreateInit supplies the visible content.
        return 0;
    }

    @Override
    public void onCreateInit() {

    }

    @Override
    protected boolean onPreCreateInit() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            Dialog shareDialog = new ShareDialog(this, intent.getStringExtra("path"));
            shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Finishing on dismiss ties the activity's lifetime to the dialog, so no empty
                    // activity stays behind.
                    finish();
                }
            });
            shareDialog.show();
        }
        return true;
    }
}

/*
 * Shows a popup with one switch row for each screen setting built by SettingItemFactory, and turns
 * switch changes into stored flags and service commands. The rows are built once in the
 * constructor and kept in itemViews by view id. That id is also the switch's action id, which lets
 * onChanged tell the rows apart. Each time the popup is shown, every switch is reloaded from
 * SettingsStore and a receiver is registered for camera, screenshot and show-touches broadcasts.
 * Dismissing the popup unregisters it. A tap on a row body flips its switch.
 */
package com.dravelor.livestreaming.videoeditor.settings.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.CameraPermissionActivity;
import com.dravelor.livestreaming.videoeditor.settings.SettingItemFactory;
import com.dravelor.livestreaming.videoeditor.settings.item.SettingItem;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecPopupDialog;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.util.ArrayList;

public class ToggleListDialog extends RecPopupDialog implements RecSwitchButton.CheckedChangeListener, View.OnClickListener,
        RecPopupDialog.DismissListener {

    /**
     * Set only when the constructing context implements CommandListener. Without it, the
     * screenshot switch sends the service command itself.
     */
    private CommandListener listener;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    /**
     * Rows keyed by SettingItem view id. They are looked up from a switch action id or from a
     * broadcast.
     */
    private SparseArray<View> itemViews;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    public ToggleListDialog(@NonNull Context context) {
        super(context);
        if (context instanceof CommandListener) {
            this.listener = (CommandListener) context;
        }

        // buildItems must run before setPanelView, because it creates scrollView.
        buildItems();
        setPanelView(scrollView);
        setTitle(R.string.ctrl_features);
        setDismissListener(this);
        setCanceledOnTouchOutside(true);
        setCloseButtonVisibility(true);
        setWidth(getResources().getDimensionPixelOffset(R.dimen.popup_item_width));
    }

    private void buildItems() {
        scrollView = new ScrollView(mContext);
        contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // These items set each row's id, icon, title and starting switch state.
        ArrayList<SettingItem> items = SettingItemFactory.createScreenItems(mContext, this);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        itemViews = new SparseArray<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            SettingItem item = items.get(i);

            View itemView = inflater.inflate(R.layout.toggle_list_item, contentLayout, false);
            itemView.setId(item.getViewId());
            // The item is stored as the tag so that syncSwitch can read its value again later.
            itemView.setTag(item);
            itemView.setOnClickListener(this);

            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(item.getIconRes());
            TextView titleTextView = itemView.findViewById(R.id.title);
            titleTextView.setText(item.getTitle());
            final RecSwitchButton switchButton = itemView.findViewById(R.id.checkbox);
            switchButton.setChecked(item.isOn());
            // The switch reports the item's view id as its actionId, which is the value onChanged
            // switches on.
            switchButton.setActionId(item.getViewId());
            switchButton.setOnCheckedChangeListener(this);
            contentLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            itemViews.append(item.getViewId(), itemView);
        }
    }

    // Maps a state broadcast to the item whose switch must be refreshed.
    private void handleBroadcast(Intent intent) {
        if (intent != null) {
            int viewId;
            // equalsIgnoreCase returns false for a null action, so an intent with no action falls
            // through to the final return.
            if ("record.receiver.BROADCAST_CAMERA_REMOVED".equalsIgnoreCase(intent.getAction())
                    || "record.receiver.BROADCAST_CAMERA_ATTACHED".equalsIgnoreCase(intent.getAction())) {
                viewId = R.id.setting_camera;
            } else if ("record.receiver.BROADCAST_SCREENSHOT_FLOAT_REMOVED".equalsIgnoreCase(intent.getAction())) {
                viewId = R.id.setting_screenshot;
            } else if ("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED".equalsIgnoreCase(intent.getAction())) {
                viewId = R.id.setting_show_touches;
            } else
                return;
            syncSwitch(viewId);
        }
    }

    private void listenBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("record.receiver.BROADCAST_CAMERA_ATTACHED");
        filter.addAction("record.receiver.BROADCAST_CAMERA_REMOVED");
        filter.addAction("record.receiver.BROADCAST_SCREENSHOT_FLOAT_REMOVED");
        filter.addAction("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED");

        // Registered on the dialog's context. It is paired with the unregister call in
        // onDismissed.
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Reloads the stored value, with the row item's own default. Ids that have no row in this
     * dialog are ignored.
     */
    private void syncSwitch(int viewId) {
        View view = itemViews.get(viewId);
        if (view == null)
            return;
        ((RecSwitchButton) view.findViewById(R.id.checkbox))
                .setChecked(((SettingItem) view.getTag()).isOn());
    }

    @Override
    public void onDismissed(RecPopupDialog dialog) {
        mContext.unregisterReceiver(receiver);
    }

    @Override
    public synchronized void showPopup() {
        // The switches are refreshed before showing because the receiver listens only while the
        // popup is up. Changes made while the popup was hidden would otherwise be missed.
        for (int i = 0; i < itemViews.size(); i++) {
            syncSwitch(itemViews.keyAt(i));
        }
        super.showPopup();

        // The receiver is registered only if the popup actually appeared, so that onDismissed has
        // a registration to undo.
        if (isPopupShowing()) {
            listenBroadcasts();
        }
    }

    @Override
    public boolean onChanged(int actionId, boolean checked) {
        String command;
        switch (actionId) {
            case R.id.setting_camera:
                if (checked && !DeviceUtils.hasCameraPermission(mContext)) {
                    CameraPermissionActivity.start(mContext);
                    return false;
                }
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(actionId), checked);
                command = checked ? "RecService.CMD_ATTACH_FLOAT_CAMERA" : "RecService.CMD_REMOVE_FLOAT_CAMERA";
                RecService.sendCommand(mContext, command);
                break;
            case R.id.setting_screenshot:
                View view = itemViews.get(actionId);
                // With a listener and a known row, the listener gets the command plus the row's x
                // and y on screen. Otherwise the command goes straight to RecService. Both
                // branches store the flag, and a show-touches command is sent after either one.
                if (listener != null && view != null) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    listener.onCommand(checked ? "RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT" : "RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT",
                            location[0], location[1]);

                    SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(actionId), checked);
                } else {
                    command = checked ? "RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT" : "RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT";
                    RecService.sendCommand(mContext, command);
                    SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(actionId), checked);
                }
                RecService.sendCommand(mContext, "RecService.CMD_SHOW_TOUCHES_CHANGED");
                break;
            case R.id.setting_show_touches:
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(actionId), checked);
                RecService.sendCommand(mContext, "RecService.CMD_SHOW_TOUCHES_CHANGED");
                break;
            // Any other setting is only stored, and no command is sent.
            default:
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(actionId), checked);
                return true;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // A tap anywhere on the row sets the switch to the opposite of its current status.
        RecSwitchButton switchButton = v.findViewById(R.id.checkbox);
        if (switchButton != null) {
            switchButton.applyChecked(!switchButton.getCheckStatus(), true);
        }
    }

    /**
     * Implemented by the host context to receive a screenshot command together with the screen
     * position of its row.
     */
    public interface CommandListener {

        void onCommand(String command, int x, int y);
    }
}

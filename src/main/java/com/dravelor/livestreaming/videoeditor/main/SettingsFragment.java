/*
 * Builds the recording settings screen. onCreate gets the setting groups from SettingItemFactory,
 * wraps them in a SettingsAdapter and prepares the labels for the resolution, bit-rate, frame-rate
 * and countdown pickers, and onViewCreated then attaches the adapter to the RecyclerView. Switch
 * rows report through onChanged, which writes the value to SettingsStore and, for most rows, sends
 * a matching command to RecService. Picker rows go through onClick to one shared OptionDialog,
 * whose listener stores the chosen index and refreshes that row. A broadcast receiver, registered
 * in onAttach and removed in onDetach, refreshes switch rows when their state changes elsewhere,
 * and turning the camera on without permission goes through requestCameraPermission and ends in
 * onRequestPermissionsResult.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.AboutActivity;
import com.dravelor.livestreaming.videoeditor.settings.SettingItemFactory;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionItem;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemGroup;
import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.fragment.settings.adapter.SettingsAdapter;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.ShareUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;

import java.util.ArrayList;

/**
 * This fragment is passed to SettingItemFactory both as the click listener and as the switch
 * listener, so each row's id picks its branch in onClick or onChanged.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, RecSwitchButton.CheckedChangeListener {


    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the camera request.
     */
    public static final int CAMERA_REQUEST_CODE = 1254;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    /**
     * Built once in onCreate and handed to the adapter, which shows these groups as its rows.
     */
    private ArrayList<ItemGroup> mSettingGroups;
    private SettingsAdapter mSettingsAdapter;
    /**
     * One dialog instance serves all four pickers; showListDialog refills its items and replaces
     * its listener on every use.
     */
    private OptionDialog mListRadioDialog;
    /**
     * Either 0 or 1: how many leading entries of RecordingConstants.RES_WIDTH are hidden from
     * the dialog. Stored index = dialog position + this offset.
     */
    private int mResolutionOffset;
    /**
     * Label arrays follow the order of the RecordingConstants arrays, so a dialog position maps
     * directly to a stored index; only resolution is shifted, by mResolutionOffset.
     */
    private String[] mResolutions;
    private String[] mBitRates;
    private String[] mFrameRates;
    private String[] mCountDowns;

    /**
     * Created as a field initializer, so it already exists when onAttach registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastProgress(intent);
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() is already set here because onAttach runs before onCreate; the label
        // builders below depend on it as well.
        mSettingGroups = SettingItemFactory.createSettingGroups(getContext(), this, this);
        mSettingsAdapter = new SettingsAdapter(mSettingGroups, getContext());
        mListRadioDialog = new OptionDialog(getContext());
        initResolutionDataList();
        initBitRateList();
        initFrameRateList();
        initCountDownList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the context here and unregistered in onDetach, so broadcasts arrive only
        // while the fragment is attached.
        registerSettingsReceiver();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before mRecyclerView is used, since ButterKnife fills that field from
        // R.id.recycler_view.
        ButterKnife.bind(this, view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mSettingsAdapter);
    }

    private void initBitRateList() {
        mBitRates = new String[RecordingConstants.BIT_RATES.length];
        for (int i = 0; i < RecordingConstants.BIT_RATES.length; ++i) {
            // -1 marks the automatic choice and shows the localized auto label instead of a
            // number.
            if (RecordingConstants.BIT_RATES[i] == -1) {
                mBitRates[i] = getContext().getString(R.string.setting_auto);
            } else {
                // Float division builds the label; for example 8000000 becomes "8.0 Mbps".
                mBitRates[i] = RecordingConstants.BIT_RATES[i] / 1000000f + " Mbps";
            }
        }
    }

    private void initCountDownList() {
        mCountDowns = new String[RecordingConstants.COUNTDOWN.length];
        for (int i = 0; i < RecordingConstants.COUNTDOWN.length; ++i) {
            // 0 means no countdown and shows the off label; any other value, such as 3, becomes "3
            // s".
            if (RecordingConstants.COUNTDOWN[i] == 0) {
                mCountDowns[i] = getContext().getString(R.string.setting_off);
            } else {
                mCountDowns[i] = RecordingConstants.COUNTDOWN[i] + " s";
            }
        }
    }

    private void initFrameRateList() {
        mFrameRates = new String[RecordingConstants.FRAME_RATES.length];
        for (int i = 0; i < RecordingConstants.FRAME_RATES.length; ++i) {
            // -1 shows the auto label as for bit rates; for example 30 becomes "30 FPS".
            if (RecordingConstants.FRAME_RATES[i] == -1) {
                mFrameRates[i] = getContext().getString(R.string.setting_auto);
            } else {
                mFrameRates[i] = RecordingConstants.FRAME_RATES[i] + " FPS";
            }
        }
    }

    private void initResolutionDataList() {
        // Screens smaller than 1440 px skip the first resolution entry
        Context context = getContext();
        // Taking the smaller side makes the check independent of orientation; a 1080 x 2340
        // display gives 1080, which is below 1440, so the offset becomes 1.
        if (Math.min(DeviceUtils.getDisplayWidth(context), DeviceUtils.getDisplayHeight(context)) < 1440) {
            mResolutionOffset = 1;
        }
        // With offset 1 and, say, five entries in RES_WIDTH, this array holds four labels, built
        // from entries 1 through 4.
        mResolutions = new String[RecordingConstants.RES_WIDTH.length - mResolutionOffset];
        for (int i = mResolutionOffset; i < RecordingConstants.RES_WIDTH.length; ++i) {
            mResolutions[i - mResolutionOffset] = RecordingConstants.RES_WIDTH[i] + "p";
        }
    }

    private void onBroadcastProgress(Intent intent) {
        if (intent != null) {
            int settingId;
            // equalsIgnoreCase returns false for a null action, so an intent without one reaches
            // the final return.
            if ("record.receiver.BROADCAST_CAMERA_ATTACHED".equalsIgnoreCase(intent.getAction())
                    || "record.receiver.BROADCAST_CAMERA_REMOVED".equalsIgnoreCase(intent.getAction())) {
                settingId = R.id.setting_camera;
            } else if ("record.receiver.BROADCAST_SCREENSHOT_FLOAT_ATTACHED".equalsIgnoreCase(intent.getAction())
                    || "record.receiver.BROADCAST_SCREENSHOT_FLOAT_REMOVED".equalsIgnoreCase(intent.getAction())) {
                settingId = R.id.setting_screenshot;
            } else if ("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED".equalsIgnoreCase(intent.getAction())) {
                settingId = R.id.setting_show_touches;
            } else if ("record.receiver.BROADCAST_WATERMARK_ENABLE".equalsIgnoreCase(intent.getAction())
                    || "record.receiver.BROADCAST_WATERMARK_DISABLE".equalsIgnoreCase(intent.getAction())) {
                settingId = R.id.setting_watermark;
            } else {
                return;
            }
            // Switch rows get a null description; only the row with this id is refreshed.
            updateListView(settingId, null);
        }
    }

    private void registerSettingsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("record.receiver.BROADCAST_CAMERA_ATTACHED");
        filter.addAction("record.receiver.BROADCAST_CAMERA_REMOVED");
        filter.addAction("record.receiver.BROADCAST_SCREENSHOT_FLOAT_ATTACHED");
        filter.addAction("record.receiver.BROADCAST_SCREENSHOT_FLOAT_REMOVED");
        filter.addAction("record.receiver.BROADCAST_SHOW_TOUCHES_CHANGED");
        filter.addAction("record.receiver.BROADCAST_WATERMARK_ENABLE");
        filter.addAction("record.receiver.BROADCAST_WATERMARK_DISABLE");
        // This action list must match the branches in onBroadcastProgress; an action added here
        // without a branch there is ignored.
        getContext().registerReceiver(mReceiver, filter);
    }

    @Override
    public boolean onChanged(int id, boolean check) {
        Context context = getContext();
        switch (id) {
            case R.id.setting_camera:
                // Returns false without storing anything or sending a command; the stored value is
                // written later in onRequestPermissionsResult.
                if (check && !DeviceUtils.hasCameraPermission(context)) {
                    requestCameraPermission();
                    return false;
                }
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(id), check);
                RecService.sendCommand(context, check ? "RecService.CMD_ATTACH_FLOAT_CAMERA" : "RecService.CMD_REMOVE_FLOAT_CAMERA");
                break;
            case R.id.setting_screenshot:
                // With no break, this case runs on into default, so the screenshot value is stored
                // after the command is sent.
                RecService.sendCommand(context, check ? "RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT" : "RecService.CMD_REMOVE_FLOAT_SCREEN_SHOT");
            // Any other switch id is only stored, with no service command.
            default:
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(id), check);
                break;
            case R.id.setting_show_touches:
                SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(id), check);
                // One command covers both states; the new value is stored before it is sent.
                RecService.sendCommand(context, "RecService.CMD_SHOW_TOUCHES_CHANGED");
                break;
        }
        // Every path returns true except the one that requests camera permission.
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_resolution:
                // Subtracting the offset turns the stored index into a dialog position; the
                // default 2 with offset 1 preselects position 1. A result below 0 leaves no item
                // selected.
                showListDialog(R.string.recording_settings_reso_title,
                        mResolutions, SettingsStore.INSTANCE.getInt("setting_resolution", 2) - mResolutionOffset,
                        mOnResolutionDialogListener);
                break;
            case R.id.setting_bit_rate:
                showListDialog(R.string.recording_settings_bitrate_title,
                        mBitRates, SettingsStore.INSTANCE.getInt("setting_bit_rate", 0),
                        mOnBitRatesDialogListener);
                break;
            case R.id.setting_fps:
                showListDialog(R.string.recording_settings_framerate_title,
                        mFrameRates, SettingsStore.INSTANCE.getInt("setting_fps", 0),
                        mOnFrameRatesDialogListener);
                break;
            case R.id.setting_countdown:
                showListDialog(R.string.recording_count_title,
                        mCountDowns, SettingsStore.INSTANCE.getInt("setting_countdown", 1),
                        mOnCountDownDialogListener);
                break;

            case R.id.setting_rate:
                ShareUtils.rateApp(getContext());
                break;

            case R.id.setting_feedback:
                ShareUtils.sendFeedback(getContext());
                break;
            case R.id.setting_about:
                AboutActivity.startAboutActivity(getActivity());
                break;
            case R.id.setting_page:
                DeviceUtils.openAppSettings(getContext(), getContext().getPackageName());
                break;
            default:
                break;
        }
    }

    /**
     * Only the item at index check is marked selected; a value outside 0 to data.length - 1 leaves
     * every item unselected.
     */
    private void showListDialog(int titleId, String[] data, int check, OptionDialog.OptionSelectListener listener) {
        ArrayList<OptionItem> list = new ArrayList<>(data.length);
        for (int i = 0; i < data.length; ++i) {
            OptionItem item = new OptionItem(data[i]);
            item.setState(check == i ?
                    OptionItem.OptionState.STATE_SELECTED :
                    OptionItem.OptionState.STATE_UNSELECTED);
            list.add(item);
        }
        mListRadioDialog.setTitle(titleId);
        mListRadioDialog.populate(list, false);
        mListRadioDialog.setListener(listener);
        mListRadioDialog.show();
    }

    private OptionDialog.OptionSelectListener mOnResolutionDialogListener = new OptionDialog.OptionSelectListener() {

        @Override
        public void onOptionSelected(OptionDialog dialog, int position) {
            Logger.log("position = " + position);
            // Adds the offset back so the stored value indexes RecordingConstants.RES_WIDTH,
            // reversing the subtraction in onClick.
            SettingsStore.INSTANCE.putInt("setting_resolution", position + mResolutionOffset);
            updateListView(R.id.setting_resolution, SettingItemFactory.getResolutionText());
        }
    };
    private OptionDialog.OptionSelectListener mOnBitRatesDialogListener = new OptionDialog.OptionSelectListener() {

        @Override
        public void onOptionSelected(OptionDialog dialog, int position) {
            Logger.log("position = " + position);
            // Bit rate, frame rate and countdown positions are stored as they are, because their
            // label arrays cover the whole constant arrays.
            SettingsStore.INSTANCE.putInt("setting_bit_rate", position);
            updateListView(R.id.setting_bit_rate, SettingItemFactory.getBitRateText(getContext()));
        }
    };
    private OptionDialog.OptionSelectListener mOnFrameRatesDialogListener = new OptionDialog.OptionSelectListener() {

        @Override
        public void onOptionSelected(OptionDialog dialog, int position) {
            Logger.log("position = " + position);
            SettingsStore.INSTANCE.putInt("setting_fps", position);
            updateListView(R.id.setting_fps, SettingItemFactory.getFpsText(getContext()));
        }
    };

    private OptionDialog.OptionSelectListener mOnCountDownDialogListener = new OptionDialog.OptionSelectListener() {

        @Override
        public void onOptionSelected(OptionDialog dialog, int position) {
            Logger.log("position = " + position);
            SettingsStore.INSTANCE.putInt("setting_countdown", position);
            updateListView(R.id.setting_countdown, SettingItemFactory.getCountdownText(getContext()));
        }
    };

    private void updateListView(int id, String desc) {
        // Every refresh goes through here: the receiver, the picker listeners and the permission
        // result.
        mSettingsAdapter.notifySettingItemChanged(id, desc);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the registration in onAttach.
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row each time the fragment resumes.
        mSettingsAdapter.notifyDataSetChanged();
    }

    public void requestCameraPermission() {
        // On the first call the flag is false, so it is set and the system prompt is requested
        // directly. On later calls the prompt is requested again only if the platform says a
        // rationale should be shown; otherwise the dialog from DeviceUtils.createPermissionDialog
        // is shown.
        boolean dialogShown = SettingsStore.INSTANCE.getBoolean("has_permission_camera_dialog", false);
        boolean denied = true;
        if (!dialogShown) {
            SettingsStore.INSTANCE.putBoolean("has_permission_camera_dialog", true);
            denied = false;
        }
        if (denied) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
            } else {
                DeviceUtils.createPermissionDialog(getContext(), false).show();
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                // Empty arrays come back when the request is interrupted, and nothing is changed
                // then.
                if (permissions.length > 0 && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // On grant, completes what onChanged skipped: stores true and asks
                        // RecService to attach the floating camera.
                        SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(R.id.setting_camera), true);
                        RecService.sendCommand(getContext(), "RecService.CMD_ATTACH_FLOAT_CAMERA");
                    } else {
                        SettingsStore.INSTANCE.putBoolean(SettingItemFactory.getSettingKey(R.id.setting_camera), false);
                    }
                    // Refreshes the camera row whether or not permission was granted, so its
                    // switch shows the stored value.
                    updateListView(R.id.setting_camera, null);
                }
                break;
            }
        }
    }
}

package com.dravelor.livestreaming.videoeditor.twitch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecPopupDialog;

/**
 * Popup with five option switches and a share row. Each user change is forwarded to the
 * OptionListener.
 */
public class StreamOptionsDialog extends RecPopupDialog implements View.OnClickListener, RecSwitchButton.CheckedChangeListener {
    private RecSwitchButton audioSwitch;
    private RecSwitchButton cameraSwitch;
    private RecSwitchButton liveInfoSwitch;
    private OptionListener listener;
    private RecSwitchButton showTouchSwitch;
    private RecSwitchButton watermarkSwitch;

    public enum StreamOption {
        LIVE_INFO,
        CAMERA,
        AUDIO,
        SHOW_TOUCH,
        WATERMARK,
        SHARE
    }

    public interface OptionListener {
        boolean onOptionChanged(StreamOption streamOption, boolean enabled);
    }

    /**
     * Each row is clickable and toggles its switch in onClick. The switch reports its change to
     * onChanged. Row ids and switch ids differ, and each handler maps its own set.
     */
    private View getContentView() {
        View contentView = LayoutInflater.from(this.context).inflate(2131427412, null);
        contentView.findViewById(2131231147).setOnClickListener(this);
        contentView.findViewById(2131231143).setOnClickListener(this);
        contentView.findViewById(2131231139).setOnClickListener(this);
        contentView.findViewById(2131231154).setOnClickListener(this);
        contentView.findViewById(2131231158).setOnClickListener(this);
        contentView.findViewById(2131231151).setOnClickListener(this);
        this.liveInfoSwitch = (RecSwitchButton) contentView.findViewById(2131231149);
        this.liveInfoSwitch.setOnCheckedChangeListener(this);
        this.cameraSwitch = (RecSwitchButton) contentView.findViewById(2131231145);
        this.cameraSwitch.setOnCheckedChangeListener(this);
        this.audioSwitch = (RecSwitchButton) contentView.findViewById(2131231141);
        this.audioSwitch.setOnCheckedChangeListener(this);
        this.showTouchSwitch = (RecSwitchButton) contentView.findViewById(2131231156);
        this.showTouchSwitch.setOnCheckedChangeListener(this);
        this.watermarkSwitch = (RecSwitchButton) contentView.findViewById(2131231160);
        this.watermarkSwitch.setOnCheckedChangeListener(this);
        return contentView;
    }

    /**
     * Sets all five switches and then shows the popup. The dialog must be built first, since the
     * switches are created in the constructor.
     */
    public synchronized void setOptions(boolean liveInfo, boolean camera, boolean audio, boolean showTouch, boolean watermark) {
        this.liveInfoSwitch.setChecked(liveInfo);
        this.cameraSwitch.setChecked(camera);
        this.audioSwitch.setChecked(audio);
        this.showTouchSwitch.setChecked(showTouch);
        this.watermarkSwitch.setChecked(watermark);
        super.showPopup();
    }

    @Override
    public boolean onChanged(int which, boolean status) {
        OptionListener optionListener = this.listener;
        StreamOption streamOption;
        // These cases are the switch ids from getContentView, not the row ids handled in onClick.
        switch (which) {
            case 2131231141:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.AUDIO;
                break;
            case 2131231145:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.CAMERA;
                break;
            case 2131231149:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.LIVE_INFO;
                break;
            case 2131231156:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.SHOW_TOUCH;
                break;
            case 2131231160:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.WATERMARK;
                break;
            default:
                return true;
        }
        return optionListener.onOptionChanged(streamOption, status);
    }

    @Override
    public void onClick(View v) {
        RecSwitchButton switchButton;
        switch (v.getId()) {
            case 2131231139:
                switchButton = this.audioSwitch;
                break;
            case 2131231143:
                switchButton = this.cameraSwitch;
                break;
            case 2131231147:
                switchButton = this.liveInfoSwitch;
                break;
            // The share row has no switch. It reports SHARE with true and never toggles anything.
            case 2131231151:
                if (this.listener != null) {
                    this.listener.onOptionChanged(StreamOption.SHARE, true);
                    return;
                }
                return;
            case 2131231154:
                switchButton = this.showTouchSwitch;
                break;
            case 2131231158:
                switchButton = this.watermarkSwitch;
                break;
            default:
                return;
        }
        boolean newState;
        // Flips the switch's current state.
        if (switchButton.getCheckStatus()) {
            newState = false;
        } else {
            newState = true;
        }
        switchButton.applyChecked(newState, true);
    }

    /**
     * Updates only the camera switch and does not show the popup.
     */
    public void setCameraSwitch(boolean enable) {
        this.cameraSwitch.setChecked(enable);
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * The content view is built here, so every switch is non-null once the constructor returns.
     */
    public StreamOptionsDialog(@NonNull Context context) {
        super(context);
        setPanelView(getContentView());
        setTitle(2131689680);
        setCanceledOnTouchOutside(true);
        setCloseButtonVisibility(true);
        setWidth(getResources().getDimensionPixelOffset(2131100075));
    }
}

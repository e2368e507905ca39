/*
 * Popup of stream options with one row per option. Five rows toggle a switch, and the share row
 * fires a one-off action. Tapping a row flips its switch through applyChecked. The switch reports
 * back through onChanged, which maps the switch ID to a StreamOption, asks the OptionListener, and
 * returns its answer to the switch. setOptions fills all five switches from the caller's state and
 * then shows the popup.
 */
package com.dravelor.livestreaming.videoeditor.twitch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecPopupDialog;

public class StreamOptionsDialog extends RecPopupDialog implements View.OnClickListener, RecSwitchButton.CheckedChangeListener {
    private RecSwitchButton audioSwitch;
    private RecSwitchButton cameraSwitch;
    private RecSwitchButton liveInfoSwitch;
    /**
     * Null until setListener runs; while it is null, onChanged returns true and share taps do
     * nothing.
     */
    private OptionListener listener;
    private RecSwitchButton showTouchSwitch;
    private RecSwitchButton watermarkSwitch;

    /**
     * SHARE has no switch and is only ever reported with enabled set to true.
     */
    public enum StreamOption {
        LIVE_INFO,
        CAMERA,
        AUDIO,
        SHOW_TOUCH,
        WATERMARK,
        SHARE
    }

    /**
     * The return value goes back to the switch from onChanged.
     */
    public interface OptionListener {
        boolean onOptionChanged(StreamOption streamOption, boolean enabled);
    }

    /**
     * Inflates the layout with no parent, wires each row to onClick and each switch to onChanged,
     * and stores the switches. It runs from the constructor, so setOptions and setCameraSwitch can
     * rely on the fields.
     */
    private View getContentView() {
        View contentView = LayoutInflater.from(this.context).inflate(R.layout.popup_live_options, null);
        contentView.findViewById(R.id.option_live_info).setOnClickListener(this);
        contentView.findViewById(R.id.option_camera).setOnClickListener(this);
        contentView.findViewById(R.id.option_audio).setOnClickListener(this);
        contentView.findViewById(R.id.option_show_touch).setOnClickListener(this);
        contentView.findViewById(R.id.option_watermark).setOnClickListener(this);
        contentView.findViewById(R.id.option_share).setOnClickListener(this);
        this.liveInfoSwitch = contentView.findViewById(R.id.option_live_info_switch);
        this.liveInfoSwitch.setOnCheckedChangeListener(this);
        this.cameraSwitch = contentView.findViewById(R.id.option_camera_switch);
        this.cameraSwitch.setOnCheckedChangeListener(this);
        this.audioSwitch = contentView.findViewById(R.id.option_audio_switch);
        this.audioSwitch.setOnCheckedChangeListener(this);
        this.showTouchSwitch = contentView.findViewById(R.id.option_show_touch_switch);
        this.showTouchSwitch.setOnCheckedChangeListener(this);
        this.watermarkSwitch = contentView.findViewById(R.id.option_watermark_switch);
        this.watermarkSwitch.setOnCheckedChangeListener(this);
        return contentView;
    }

    /**
     * Sets every switch first, so the popup opens showing the caller's current state.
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
        switch (which) {
            case R.id.option_audio_switch:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.AUDIO;
                break;
            case R.id.option_camera_switch:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.CAMERA;
                break;
            case R.id.option_live_info_switch:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.LIVE_INFO;
                break;
            case R.id.option_show_touch_switch:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.SHOW_TOUCH;
                break;
            case R.id.option_watermark_switch:
                if (optionListener == null) {
                    return true;
                }
                streamOption = StreamOption.WATERMARK;
                break;
            default:
                return true;
        }
        // For example, turning the audio switch on calls onOptionChanged(AUDIO, true) and returns
        // its answer.
        return optionListener.onOptionChanged(streamOption, status);
    }

    @Override
    public void onClick(View v) {
        RecSwitchButton switchButton;
        switch (v.getId()) {
            case R.id.option_audio:
                switchButton = this.audioSwitch;
                break;
            case R.id.option_camera:
                switchButton = this.cameraSwitch;
                break;
            case R.id.option_live_info:
                switchButton = this.liveInfoSwitch;
                break;
            case R.id.option_share:
                if (this.listener != null) {
                    this.listener.onOptionChanged(StreamOption.SHARE, true);
                    return;
                }
                return;
            case R.id.option_show_touch:
                switchButton = this.showTouchSwitch;
                break;
            case R.id.option_watermark:
                switchButton = this.watermarkSwitch;
                break;
            default:
                return;
        }
        boolean newState;
        // The new state is the inverse of the current one; a checked camera switch gets false.
        if (switchButton.getCheckStatus()) {
            newState = false;
        } else {
            newState = true;
        }
        switchButton.applyChecked(newState, true);
    }

    /**
     * Changes only the camera switch and does not show the popup.
     */
    public void setCameraSwitch(boolean enable) {
        this.cameraSwitch.setChecked(enable);
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public StreamOptionsDialog(@NonNull Context context) {
        super(context);
        // The content is built before setPanelView, so every switch exists from construction on.
        setPanelView(getContentView());
        setTitle(R.string.live_options_title);
        setCanceledOnTouchOutside(true);
        setCloseButtonVisibility(true);
        setWidth(getResources().getDimensionPixelOffset(R.dimen.dialog_width));
    }
}

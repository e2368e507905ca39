/*
 * Turns stored setting indices into recording parameters. Each setting holds an index into a table
 * in RecordingConstants, and a table value of -1 selects a fallback.
 */
package com.dravelor.livestreaming.videoeditor.recording;

import android.util.Size;

import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

public class RecordingSettings {

    public static Size getResolution() {
        int resValue = SettingsStore.INSTANCE.getInt("setting_resolution", 2);
        return new Size(RecordingConstants.RES_WIDTH[resValue], RecordingConstants.RES_HEIGHT[resValue]);
    }

    public static int getFrameRate() {
        int fpsValue = RecordingConstants.FRAME_RATES[SettingsStore.INSTANCE.getInt("setting_fps", 0)];
        // A table value of -1 falls back to 30 frames per second.
        return fpsValue == -1 ? 30 : fpsValue;
    }

    public static int getBitrate(int width, int height) {
        int bpsValue = RecordingConstants.BIT_RATES[SettingsStore.INSTANCE.getInt("setting_bit_rate", 0)];
        // A table value of -1 computes the bitrate from the chosen frame rate and the given size.
        return bpsValue == -1 ? RecordingConstants.calculateBitRate(getFrameRate(), width, height) : bpsValue;
    }
}

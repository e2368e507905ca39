package com.dravelor.livestreaming.videoeditor.config;

/**
 * The app's ad placements and the unit id each is served from.
 */
public class AdConfig {
    public static final String EXIT_DIALOG = "exit_dialog";
    public static final String TRIGGER = "trigger";
    public static final String SETTINGS_NATIVE = "settings_native";
    public static final String PICTURE_NATIVE = "picture_native";
    public static final String VIDEO_NATIVE = "video_native";

    public static String getUnitId(String placement) {
        return "top_recorder_" + placement;
    }
}

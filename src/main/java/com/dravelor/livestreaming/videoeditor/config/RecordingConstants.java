package com.dravelor.livestreaming.videoeditor.config;

/**
 * The recording options. A stored setting is an index into its table: setting_resolution into
 * RES_WIDTH/RES_HEIGHT (default 2), setting_fps into FRAME_RATES, setting_bit_rate into BIT_RATES
 * (-1 = auto in both, default 0), setting_countdown into COUNTDOWN (0 = off, default 1).
 */
public class RecordingConstants {
    /** Encode width, the short side, shown as "<n>p". */
    public static final int[] RES_WIDTH = {1440, 1080, 720, 480};
    public static final int[] RES_HEIGHT = {2560, 1920, 1280, 854};
    public static final int[] FRAME_RATES = {-1, 60, 50, 30, 25, 24, 15};
    public static final int[] BIT_RATES = {-1, 16000000, 12000000, 8000000, 5000000, 4000000, 2500000, 1000000};
    public static final int[] COUNTDOWN = {0, 3, 5, 10};

    /** The automatic bit rate: 0.2 bits per pixel of every frame. */
    public static int calculateBitRate(int fps, int width, int height) {
        return (int) (0.2 * fps * width * height);
    }
}

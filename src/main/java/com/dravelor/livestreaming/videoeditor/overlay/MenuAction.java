/*
 * Lists the floating-menu actions, each tied to an icon drawable and a label string; the four
 * live-stream actions also carry a background drawable in anchorId.
 */
package com.dravelor.livestreaming.videoeditor.overlay;

import com.dravelor.livestreaming.videoeditor.R;

public enum MenuAction {

    SCREEN_SHOT(R.drawable.ic_menu_screenshot, R.string.menu_screen_shot),
    START_RECORDER(R.drawable.ic_menu_record, R.string.menu_start_record),
    GO_HOME(R.drawable.ic_menu_home, R.string.menu_go_home),
    SETTINGS(R.drawable.ic_menu_tools, R.string.menu_tools),
    LIVE_STREAM(R.drawable.ic_menu_live, R.string.menu_live_stream),
    STOP_RECORDER(R.drawable.ic_menu_stop, R.string.menu_stop_record),
    PAUSE_RECORDER(R.drawable.ic_menu_pause, R.string.menu_pause_record),
    RESUME_RECORDER(R.drawable.ic_menu_resume, R.string.menu_resume_record),

    STOP_LIVE_STREAM(R.drawable.ic_menu_live_stop, R.string.menu_stop_live, R.drawable.bg_menu_live),
    /**
     * Shares PAUSE_RECORDER's icon and label; LiveOverlayController swaps its icon between pause
     * and resume.
     */
    PAUSE_RESUME_LIVE_ACTION(R.drawable.ic_menu_pause, R.string.menu_pause_record, R.drawable.bg_menu_live),
    COMMENT_LIVE_ACTION(R.drawable.ic_menu_live_comment, R.string.menu_live_comments, R.drawable.bg_menu_live),
    TOOL_LIVE_ACTION(R.drawable.ic_menu_live_tools, R.string.menu_live_tools, R.drawable.bg_menu_live);

    /**
     * The fields are public and not final, so any code can change an action's resources at
     * runtime.
     */
    public int iconId;
    public int labelId;
    /**
     * Stays 0 for the first eight constants, which use the two-argument constructor.
     */
    public int anchorId = 0;

    MenuAction(int icon, int label) {
        iconId = icon;
        labelId = label;
    }

    MenuAction(int icon, int label, int anchor) {
        iconId = icon;
        labelId = label;
        anchorId = anchor;
    }

}

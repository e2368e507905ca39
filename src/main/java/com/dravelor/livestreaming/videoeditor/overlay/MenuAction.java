package com.dravelor.livestreaming.videoeditor.overlay;

public enum MenuAction {

    SCREEN_SHOT(2131165485, 2131689640),
    START_RECORDER(2131165488, 2131689656),
    GO_HOME(2131165426, 2131689653),
    SETTINGS(2131165494, 2131689657),
    LIVE_STREAM(2131165479, 2131689654),
    STOP_RECORDER(2131165491, 2131689645),
    PAUSE_RECORDER(2131165482, 2131689638),
    RESUME_RECORDER(2131165470, 2131689639),

    STOP_LIVE_STREAM(2131165572, 2131689644, 2131165550),
    /**
     * Uses the same icon and label ids as PAUSE_RECORDER.
     */
    PAUSE_RESUME_LIVE_ACTION(2131165482, 2131689638, 2131165550),
    COMMENT_LIVE_ACTION(2131165563, 2131689642, 2131165550),
    TOOL_LIVE_ACTION(2131165575, 2131689646, 2131165550);

    public int iconId;
    public int labelId;
    /**
     * Stays 0 for actions built with the two-argument constructor; only the four live actions
     * below set it.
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

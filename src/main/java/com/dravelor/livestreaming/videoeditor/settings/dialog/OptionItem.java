/*
 * Holds one option's title, optional summary and display state for OptionDialog. The state stays
 * null until setState is called.
 */
package com.dravelor.livestreaming.videoeditor.settings.dialog;

public class OptionItem {

    public OptionState state;
    public String title;
    public String summary;

    public OptionItem(String title) {
        this.title = title;
    }

    public OptionItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    public void setState(OptionState state) {
        this.state = state;
    }

    /**
     * Decides which flags OptionDialog sets on the row's indicator.
     */
    public enum OptionState {
        STATE_SELECTED,
        STATE_UNSELECTED,
        STATE_DISABLED
    }
}

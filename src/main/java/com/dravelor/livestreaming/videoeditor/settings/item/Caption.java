/*
 * Holds a plain title string in a public field for direct reads.
 */
package com.dravelor.livestreaming.videoeditor.settings.item;

public class Caption {

    public String title;

    public Caption(String title) {
        this.title = title;
    }
}

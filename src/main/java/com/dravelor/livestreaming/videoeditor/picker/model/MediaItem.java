/*
 * Describes one picked media file by path, name and duration, and tracks its position in the
 * selection, with -1 meaning not selected.
 */
package com.dravelor.livestreaming.videoeditor.picker.model;

public class MediaItem {
    private String name; //文件名
    private String path; //文件路径
    private long duration; //文件时长
    /**
     * Stays -1 until setSelectedIndex stores a position; isSelected treats any other value,
     * including 0, as selected.
     */
    private int selectedIndex; //被选中时的索引值

    public MediaItem(String path, String name) {
        this.selectedIndex = -1;
        this.path = path;
        this.name = name;
    }


    public long getDuration() {
        return this.duration;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }


    public boolean isSelected() {
        return this.selectedIndex != -1;
    }

    public void setDateAdded(long dateAdded) {
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSize(long size) {
    }

}

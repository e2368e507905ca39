/*
 * Holds one picture's path, its edited flag and its file modification time, plus list state: a
 * selection index and an adapter position. compareTo orders newer times first, so sorting a list
 * of these puts the most recent picture at the front.
 */
package com.dravelor.livestreaming.videoeditor.picture.model;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.util.FileUtils;

/**
 * represents a picture item.
 */
public class PictureItem implements Comparable<PictureItem> {
    private long time;
    /**
     * -1 means not selected; isSelected tests for exactly this value.
     */
    private int selectedIndex = -1;
    /**
     * Stays 0 until setAdapterPosition is called.
     */
    private int adapterPosition;
    private String path;
    private boolean edited;

    public PictureItem(String path, boolean edited) {
        this.path = path;
        this.edited = edited;
        // The modification time is read once, here; compareTo uses this stored value.
        this.time = FileUtils.getLastModified(path);
    }

    @Override
    public int compareTo(@NonNull PictureItem another) {
        // The arguments are swapped to reverse the natural order. With this.time 100 and
        // another.time 200, Long.compare(200, 100) is positive, so the newer item sorts first.
        return Long.compare(another.time, time);
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public String getPath() {
        return path;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isSelected() {
        return selectedIndex != -1;
    }

    public boolean isEdited() {
        return edited;
    }
}

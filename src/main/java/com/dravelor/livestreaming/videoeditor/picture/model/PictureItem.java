package com.dravelor.livestreaming.videoeditor.picture.model;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.util.FileUtils;

/**
 * represents a picture item.
 */
public class PictureItem implements Comparable<PictureItem> {
    private long time;
    /**
     * -1 means no position has been assigned yet; hasPosition tests for exactly this value.
     */
    private int position = -1;
    private int adapterPosition;
    private String path;
    private boolean edited;

    public PictureItem(String path, boolean edited) {
        this.path = path;
        this.edited = edited;
        // The file time is read once here, so later changes on disk are not seen by this item.
        this.time = FileUtils.getLastModified(path);
    }

    @Override
    public int compareTo(@NonNull PictureItem another) {
        // The item with the larger time sorts first, so sorting puts the newest pictures first.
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasPosition() {
        return position != -1;
    }

    public boolean isEdited() {
        return edited;
    }
}

/*
 * Holds one group of picker items with its id, display name and cover path. The loaders use equals
 * with ArrayList.indexOf to find the existing folder for each row.
 */
package com.dravelor.livestreaming.videoeditor.picker.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class MediaFolder {

    String coverPath;   //文件夹封面
    String name;  //文件夹名称
    String bucketId; //文件夹Id
    /**
     * This list is returned as is by getItems, so changes made through it alter the folder.
     */
    final ArrayList<MediaItem> items;//文件夹包含的文件


    public MediaFolder(String bucketId, String name) {
        this.name = name;
        this.bucketId = bucketId;
        items = new ArrayList<>();
    }

    public void addItem(MediaItem mediaItem) {
        items.add(mediaItem);
    }

    public String getBucketId() {
        return this.bucketId;
    }

    public ArrayList<MediaItem> getItems() {
        return this.items;
    }

    public String getName() {
        return this.name;
    }

    public String getCoverPath() {
        return this.coverPath;
    }


    /**
     * Two folders are equal only when both bucket ids are non-empty and match and the names match;
     * a folder with a null or empty id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaFolder)) {
            return false;
        }

        MediaFolder mediaFolder = (MediaFolder) obj;
        return !TextUtils.isEmpty(this.getBucketId())
                && !TextUtils.isEmpty(mediaFolder.getBucketId())
                && TextUtils.equals(this.getBucketId(), mediaFolder.getBucketId())
                && TextUtils.equals(this.getName(), mediaFolder.getName());
    }


    public void setCoverPath(String coverPath){
        this.coverPath = coverPath;
    }

}

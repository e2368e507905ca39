/*
 * Holds one video file's name, path, modified date, size and formatted duration, all read from the
 * file when the item is built, plus a media id and a public selection flag. rename is the only
 * code that changes name and path, and it changes them only after the file rename reports a new
 * path.
 */
package com.dravelor.livestreaming.videoeditor.list.model;

import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.text.DecimalFormat;

public class VideoItem {
    private long date;
    private String durationString;
    private String name;
    private String path;
    private int mediaId;
    /**
     * Public so callers toggle it directly; the constructor starts it at false and toString prints
     * it.
     */
    public boolean selected;
    private double size;
    private long duration;

    public VideoItem(String path) {
        this.selected = false;
        this.path = path;
        this.name = FileUtils.getFileName(path);
        this.date = FileUtils.getLastModified(path);
        this.size = FileUtils.getFileSize(path);
        long duration = BitmapUtils.getVideoDuration(path);
        this.duration = duration;
        this.durationString = BitmapUtils.formatDuration(duration, false);
        Logger.debug("VideoItem " + toString());
    }

    public long getDate() {
        return this.date;
    }

    public String getDurationString() {
        return this.durationString;
    }

    public int getMediaId() {
        return this.mediaId;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getSizeText() {
        // Divides by 1048576 (1024 × 1024) and keeps two decimals, so a size of 3145728 gives
        // "3.00" and 1572864 gives "1.50".
        return new DecimalFormat("0.00").format(this.size / 1048576.0d);
    }

    public double getSize() {
        return this.size;
    }

    public boolean rename(String newName) {
        // Renaming to the current name returns false without touching the file. Date, size and
        // duration keep their construction-time values even after a successful rename.
        if (this.name.equals(newName)) {
            return false;
        }
        String newPath = FileUtils.renameFile(this.path, newName);
        if (newPath == null) {
            return false;
        }
        this.name = newName;
        this.path = newPath;
        return true;
    }

    /**
     * VideoLoader sets this to the MediaStore _id.
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public String toString() {
        return "VideoItem{name='" + this.name + '\'' + ", size=" + this.size + ", path='" + this.path + '\'' + ", duration=" + this.duration + ", durationString='" + this.durationString + '\'' + ", date=" + this.date + ", selected=" + this.selected + '}';
    }
}

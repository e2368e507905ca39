/*
 * Lists the picture files directly inside the screenshot directory that StorageUtils reports, and
 * wraps each one as a PictureItem flagged as edited or original. loadPictures is the public entry
 * point and only supplies the directory. scanPictures does the work and returns an empty list when
 * the directory is not readable, cannot be listed or holds nothing. The result follows listFiles
 * order, which is unsorted; PictureItem's compareTo gives a newest-first order to callers that
 * sort it.
 */
package com.dravelor.livestreaming.videoeditor.picture.loader;

import com.dravelor.livestreaming.videoeditor.picture.model.PictureItem;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads pictures from disk.
 */

public class PictureLoader {
    public static ArrayList<PictureItem> loadPictures() {
        return scanPictures(StorageUtils.getScreenshotDirectory());
    }

    private static ArrayList<PictureItem> scanPictures(String picDir) {
        ArrayList<PictureItem> pictures = new ArrayList<>();
        if (StorageUtils.isReadableDirectory(picDir)) {
            File picFolder = new File(picDir);
            File[] files = picFolder.listFiles();
            // listFiles returns null on an I/O error, so both null and an empty array skip the
            // loop and leave the list empty.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Only plain files are taken; subdirectories are not descended into.
                    if (file.isFile()) {
                        String filename = file.getName();
                        PictureItem pictureItem;
                        // Edited and stitched outputs are tested first and count as edited; other
                        // .jpg files count as original. Matching is case-sensitive, so .JPG names
                        // are skipped.
                        if (filename.contains("_edited_toprecorder.jpg") || filename.contains("_stitched_toprecorder.jpg")) {
                            pictureItem = new PictureItem(file.getPath(), true);
                        } else if (filename.lastIndexOf(".jpg") > 0) {
                            pictureItem = new PictureItem(file.getPath(), false);
                        } else {
                            continue;
                        }
                        pictures.add(pictureItem);
                    }
                }
            }
        }
        return pictures;
    }
}

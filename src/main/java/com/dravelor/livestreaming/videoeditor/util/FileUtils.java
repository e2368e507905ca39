package com.dravelor.livestreaming.videoeditor.util;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dravelor.livestreaming.videoeditor.BaseApplication;

import java.io.File;

public class FileUtils {
    private static final String AUTHORITY = "com.dravelor.livestreaming.videoeditor.fileprovider";

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The last path segment, extension included.
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * In milliseconds; 0 for a missing file.
     */
    public static long getLastModified(String path) {
        return new File(path).lastModified();
    }

    /**
     * Renames within the same directory. newName is the whole file name. Returns the new path, or
     * null when a file of that name exists or the rename fails.
     */
    public static String renameFile(String path, String newName) {
        File file = new File(path);
        File target = new File(file.getParentFile(), newName);
        if (target.exists() || !file.renameTo(target)) {
            Logger.warn("renameFile failed: " + path + " -> " + newName);
            return null;
        }
        return target.getAbsolutePath();
    }

    /**
     * A content:// Uri from the app's FileProvider, so other apps can read the file.
     */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(BaseApplication.getContext(), AUTHORITY, file);
    }
}

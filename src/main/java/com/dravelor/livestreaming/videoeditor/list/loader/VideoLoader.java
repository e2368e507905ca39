/*
 * Queries the external video media store for MP4 entries, newest first. Each row whose file path
 * contains "/TOPRecorder" and still exists on disk becomes a VideoItem. The private getters supply
 * the URI, columns, filter, bound argument and sort order for the single query in loadVideos.
 */
package com.dravelor.livestreaming.videoeditor.list.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.list.model.VideoItem;

import java.io.File;
import java.util.ArrayList;

public class VideoLoader {
    private static final String[] PROJECTION;

    static {
        PROJECTION = new String[]{"_id", "_data", "mime_type", "date_added"};
    }

    private static String[] getProjection() {
        return PROJECTION;
    }

    private static String getSelection() {
        return "mime_type=?";
    }

    private static String[] getSelectionArgs() {
        return new String[]{"video/mp4"};
    }

    private static String getSortOrder() {
        return "date_added DESC";
    }

    private static Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    // 通过ContentResolver，从MediaStore中按添加时间倒序查询所有mp4视频，游标为空时返回null
    public static ArrayList<VideoItem> loadVideos(Context context) {
        // The '?' in the selection is bound to "video/mp4". Rows are only dropped, never
        // reordered, so the result keeps the newest-first date_added order.
        Cursor cursor = context.getContentResolver().query(getContentUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        ArrayList<VideoItem> videos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                /**
                 * 判定某文件资料是否已存在，且文件路径涵盖“TOPRecorder”字符串
                 * contains(String s):判断某个字符串是否存在于这个字符串中，是的话返回true，否则返回false
                 */
                if (!TextUtils.isEmpty(path) && new File(path).exists() && path.contains("/TOPRecorder")) {
                    VideoItem videoItem = new VideoItem(path);
                    // The media store _id is set separately because the constructor takes only the
                    // path and derives name, date, size and duration from the file itself.
                    videoItem.setMediaId(id);
                    videos.add(videoItem);
                }
            }
            cursor.close();
            return videos;
        }
        return null;
    }
}

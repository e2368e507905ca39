/*
 * Queries the shared video store for MP4 rows, newest first, and groups the rows pointing to an
 * existing file by the store's bucket. Each item records its size, date and duration. A combined
 * folder of every accepted video is placed at index 0 of the list handed to the listener, ahead of
 * the per-bucket folders, which follow in order of their newest item.
 */
package com.dravelor.livestreaming.videoeditor.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaFolder;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoLoader extends BaseCursorLoader {

    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED};

    public VideoLoader(@NonNull Context context) {
        super(context);
    }


    @Override
    public Uri getLoaderUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getLoaderProjection() {
        return PROJECTION;
    }

    @Override
    public String getLoaderSelection() {
        // A single placeholder filled by the one MIME type from getLoaderSelectionArgs; adding a
        // type needs both a new placeholder and a new argument.
        return "mime_type=?";
    }

    @Override
    public String[] getLoaderSelectionArgs() {
        return new String[]{"video/mp4"};
    }

    @Override
    public String getLoaderSortOrder() {
        return MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
    }

    @Override
    public void onLoadFinished(Cursor cursor, MediaLoaders.OnMediaLoadedListener onMediaLoadedListener) {
        ArrayList<MediaFolder> videoFolders = new ArrayList<>();
        MediaFolder mediaAllVideoFolder = null;

        while (cursor.moveToNext()) {
            String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
            String bucketDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));


            // Entries whose path is empty or whose file is gone are skipped entirely.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {

                MediaItem mediaItem = new MediaItem(path, FileUtils.getFileName(path));
                mediaItem.setSize(size);
                mediaItem.setDateAdded(dateAdded);
                mediaItem.setDuration(duration);

                MediaFolder videoFolder = new MediaFolder(bucketId, bucketDisplayName);

                // Matching goes through MediaFolder.equals on bucket id and name; the first row
                // seen for a bucket is its newest under the date-descending sort and becomes the
                // cover.
                int indexOf = videoFolders.indexOf(videoFolder);
                if (indexOf >= 0) {
                    videoFolders.get(indexOf).addItem(mediaItem);
                } else {
                    videoFolder.setCoverPath(path);
                    videoFolder.addItem(mediaItem);
                    videoFolders.add(videoFolder);
                }

                // Built on the first kept row and inserted at index 0 after that row's bucket
                // folder was appended, so the bucket folders keep their order behind it. For
                // example, rows A in X then B in Y give [All, X, Y]. Its empty bucket id makes
                // equals false, so indexOf above never selects it.
                if (mediaAllVideoFolder == null) {
                    mediaAllVideoFolder = new MediaFolder("", getContext().getString(R.string.composer_all_videos));
                    mediaAllVideoFolder.setCoverPath(path);
                    videoFolders.add(0, mediaAllVideoFolder);
                }
                mediaAllVideoFolder.addItem(mediaItem);
            }

        }
        onMediaLoadedListener.onMediaLoaded(videoFolders);
    }


}

/*
 * Queries the shared image store for JPEG and PNG rows, newest first, and groups the rows pointing
 * to an existing file by the store's bucket. Besides the per-bucket folders, it builds one
 * combined folder holding every accepted picture, kept at index 0 of the list passed to the
 * listener.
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

public class PictureLoader extends BaseCursorLoader {

    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.SIZE};


    public PictureLoader(@NonNull Context context) {
        super(context);
    }


    @Override
    public Uri getLoaderUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getLoaderProjection() {
        return PROJECTION;
    }

    @Override
    public String getLoaderSelection() {
        // Three placeholders, matched in order by the three MIME types from
        // getLoaderSelectionArgs; the counts must stay equal.
        return "mime_type=? or mime_type=? or mime_type=? ";
    }

    @Override
    public String[] getLoaderSelectionArgs() {
        return new String[]{"image/jpeg", "image/png", "image/jpg"};
    }

    @Override
    public String getLoaderSortOrder() {
        return MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
    }

    @Override
    public void onLoadFinished(Cursor cursor, MediaLoaders.OnMediaLoadedListener onPictureLoadListener) {
        ArrayList<MediaFolder> pictureFolders = new ArrayList<>();
        MediaFolder mediaAllPictureFolder = null;

        while (cursor.moveToNext()) {
            String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
            String bucketDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));


            // Rows with an empty path or a missing file are skipped and join no folder, not even
            // the combined one.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                MediaItem pictureItem = new MediaItem(path, FileUtils.getFileName(path));
                pictureItem.setSize(size);
                pictureItem.setDateAdded(dateAdded);

                MediaFolder pictureFolder = new MediaFolder(bucketId, bucketDisplayName);

                // indexOf compares through MediaFolder.equals, which needs a non-empty bucket id
                // on both sides, so a row with a null or empty bucket id never matches and gets a
                // folder of its own.
                int indexOf = pictureFolders.indexOf(pictureFolder);
                if (indexOf >= 0) {
                    pictureFolders.get(indexOf).addItem(pictureItem);
                } else {
                    pictureFolder.setCoverPath(path);
                    pictureFolder.addItem(pictureItem);
                    pictureFolders.add(pictureFolder);
                }

                // The combined folder is created on the first kept row, so when nothing survives
                // the list is empty rather than holding an empty folder. Its empty bucket id makes
                // equals false, so the indexOf lookup above never returns it. For example, rows A
                // in X, B in Y and C in X give [All(A,B,C), X(A,C), Y(B)], with covers A, A and B.
                if (mediaAllPictureFolder == null) {
                    mediaAllPictureFolder = new MediaFolder("", getContext().getString(R.string.composer_all_pics));
                    mediaAllPictureFolder.setCoverPath(path);
                    pictureFolders.add(0, mediaAllPictureFolder);
                }
                mediaAllPictureFolder.addItem(pictureItem);
            }

        }
        onPictureLoadListener.onMediaLoaded(pictureFolders);
    }
}

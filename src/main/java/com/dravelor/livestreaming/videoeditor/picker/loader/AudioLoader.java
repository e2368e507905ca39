/*
 * Queries the shared audio store for every track whose MIME type is not in the excluded list,
 * newest first. It groups the rows that point to an existing file into folders keyed by their
 * parent directory. BaseCursorLoader reads the URI, projection, selection, arguments and sort
 * order from the getters here when the loader is built. Once the cursor arrives, MediaLoaders
 * hands it to onLoadFinished, which builds the folder list and passes it to the listener. Unlike
 * the picture and video loaders, no combined all-items folder is added.
 */
package com.dravelor.livestreaming.videoeditor.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.picker.model.MediaFolder;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class AudioLoader extends BaseCursorLoader {

    /**
     * Columns read by onLoadFinished; every column it fetches with getColumnIndexOrThrow must be
     * listed here, or parsing throws.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED
    };
    /**
     * MIME types to exclude; each entry fills one placeholder built by getLoaderSelection, so
     * adding or removing a type keeps the two in step.
     */
    private static final String[] SELECTION_ARGS = {
            "audio/ape",//ape
            "audio/flac",//flac
            "audio/mmf"
    };

    public AudioLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    public Uri getLoaderUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getLoaderProjection() {
        return PROJECTION;
    }

    @Override
    public String getLoaderSelection() {
        // Emits one NOT LIKE clause per excluded type, joined by AND; with the three types here
        // the result is "mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? ".
        int selectionLength = SELECTION_ARGS.length;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < selectionLength; i++) {
            stringBuilder.append(MediaStore.Audio.Media.MIME_TYPE)
                    .append(" NOT LIKE ")
                    .append("? ");
            // Skips the joiner after the last clause so the selection never ends in a dangling
            // AND.
            if (i < selectionLength - 1) {
                stringBuilder.append("AND ");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String[] getLoaderSelectionArgs() {
        return SELECTION_ARGS;
    }

    @Override
    public String getLoaderSortOrder() {
        return MediaStore.Audio.Media.DATE_ADDED + " DESC";
    }

    @Override
    public void onLoadFinished(Cursor cursor, MediaLoaders.OnMediaLoadedListener onMediaLoadedListener) {
        ArrayList<MediaFolder> audioFolders = new ArrayList<>();
        while (cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));

            // Rows whose path is empty or whose file no longer exists are dropped entirely.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                MediaItem mediaItem = new MediaItem(path, FileUtils.getFileName(path));
                mediaItem.setSize(size);
                mediaItem.setDateAdded(dateAdded);
                mediaItem.setDuration(duration);

                // Folder identity comes from the lowercased parent directory rather than a store
                // bucket column. For /storage/emulated/0/Music/a.mp3 the id is
                // /storage/emulated/0/music and the name is music, so directories that differ only
                // in case merge into one folder.
                File parentFile = new File(path).getParentFile();
                String bucketId = parentFile.toString().toLowerCase();
                String bucketName = parentFile.getName().toLowerCase();

                MediaFolder audioFolder = new MediaFolder(bucketId, bucketName);

                // indexOf relies on MediaFolder.equals, which matches on id and name; the first
                // track seen for a folder, the newest under the date-descending sort, becomes its
                // cover.
                int indexOf = audioFolders.indexOf(audioFolder);
                if (indexOf >= 0) {
                    audioFolders.get(indexOf).addItem(mediaItem);
                } else {
                    audioFolder.setCoverPath(path);
                    audioFolder.addItem(mediaItem);
                    audioFolders.add(audioFolder);
                }
            }
        }
        onMediaLoadedListener.onMediaLoaded(audioFolders);
    }
}

// Stand-in for the device's media store (the "media" content provider), which Robolectric lacks:
// one SQLite table of files; the images, video and audio collections are its rows of that media
// type. It answers the queries, inserts, updates and deletes the app makes.
package com.dravelor.livestreaming.videoeditor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_data", "_display_name", "title", "mime_type", "media_type",
            "bucket_id", "bucket_display_name", "date_added", "date_modified", "date_taken", "_size",
            "duration", "width", "height", "resolution", "relative_path", "is_pending", "orientation",
            "album", "artist"};
    private static final String[] NUMERIC = {"media_type", "date_added", "date_modified", "date_taken",
            "_size", "duration", "width", "height", "is_pending", "orientation"};
    private SQLiteDatabase db;

    /** Registers the provider under the "media" authority of the running app. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        StringBuilder sql = new StringBuilder("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(Arrays.asList(NUMERIC).contains(column) ? " INTEGER" : " TEXT");
        }
        // The table lives in an in-memory database, so every row is lost along with this provider
        // object.
        db = SQLiteDatabase.create(null);
        db.execSQL(sql.append(")").toString());
        return true;
    }

    /** The media type a collection Uri stands for (0 for all files), from its path. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (segments.contains("video")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (segments.contains("audio")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return 0;
    }

    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The selection narrowed to the collection and row the Uri names, with its arguments. */
    private static String where(Uri uri, String selection, String[] args, List<String> outArgs) {
        StringBuilder where = new StringBuilder("1");
        if (mediaType(uri) != 0) {
            where.append(" AND media_type = ?");
            outArgs.add(String.valueOf(mediaType(uri)));
        }
        if (rowId(uri) >= 0) {
            where.append(" AND _id = ?");
            outArgs.add(String.valueOf(rowId(uri)));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
            if (args != null) outArgs.addAll(Arrays.asList(args));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // Rows with is_pending set come back like any other, while the real media store leaves
        // pending items out of queries by default.
        Cursor cursor = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (!row.containsKey("_display_name")) row.put("_display_name", file.getName());
            if (!row.containsKey("_size")) row.put("_size", file.length());
            if (parent != null && !row.containsKey("bucket_id")) row.put("bucket_id", String.valueOf(parent.getAbsolutePath().hashCode()));
            if (parent != null && !row.containsKey("bucket_display_name")) row.put("bucket_display_name", parent.getName());
        }
        if (!row.containsKey("media_type")) row.put("media_type", mediaType(uri));
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insertOrThrow("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // Only rows are removed and the file at _data stays on disk, unlike the real media store,
        // which deletes the file as well.
        int count = db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any Uri, while the real provider names one for its media
        // items.
        return null;
    }
}

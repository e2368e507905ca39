/*
 * Static helpers for image files, bitmaps, video files and their MediaStore rows. getImageSize
 * reads only the header and pairs with calculateSampleSize to choose a decode scale. The video
 * helpers open a MediaMetadataRetriever and release it on every path. saveBitmap writes a file and
 * has it scanned, while insertVideo, getMediaId, deleteMedia and renameMedia work on MediaStore
 * video rows by path or _id. Failures are logged through Logger and turned into null, false or 0
 * instead of being thrown; insertVideo, deleteMedia and renameMedia log and return normally.
 */
package com.dravelor.livestreaming.videoeditor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class BitmapUtils {

    /**
     * Image pixel size read from the file header; 0 x 0 when it can't be read.
     */
    public static class ImageSize {
        private final int width;
        private final int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static ImageSize getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Header-only decode: decodeFile returns null and fills just outWidth and outHeight, which
        // stay -1 on failure, so Math.max turns them into 0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * The power-of-two inSampleSize that keeps the decoded pixel count within maxPixels.
     */
    public static int calculateSampleSize(ImageSize size, int maxPixels) {
        int sampleSize = 1;
        // The product is taken in long so large images cannot overflow int. With 4000 x 3000 and
        // maxPixels 2,000,000, the product is 12M at 1, 3M at 2 and 750k at 4, giving 4. A 0 x 0
        // size gives 1.
        while ((long) (size.getWidth() / sampleSize) * (size.getHeight() / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap loadBitmap(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Logger.error("loadBitmap " + path, e);
            return null;
        }
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * Writes the bitmap (quality 100), creating the folder, and has the file scanned into
     * MediaStore. Returns whether the file was written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (!isValidBitmap(bitmap)) {
            return false;
        }
        File file = new File(path);
        // A bare file name has no parent. A folder that cannot be made shows up as an exception
        // from the stream below and gives false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        boolean saved;
        // The stream is closed by try-with-resources; an IOException on close also returns false,
        // even after a successful compress.
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved = bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Logger.error("saveBitmap " + path, e);
            return false;
        }
        // Only a file that was written is scanned.
        if (saved) {
            StorageUtils.scanMediaFile(path);
        }
        return saved;
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Shares the drawable's own bitmap instead of drawing a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so at least 1 x 1 keeps createBitmap from
        // getting a size of 0 or less.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * "mm:ss", or "h:mm:ss" when showHours is set or the time reaches an hour.
     */
    public static String formatDuration(long timeMs, boolean showHours) {
        // Negative times count as 0, and milliseconds are truncated. 3,725,000 ms gives 3725 s and
        // "1:02:05", while 59,999 ms gives "00:59".
        long seconds = Math.max(timeMs, 0) / 1000;
        long hours = seconds / 3600;
        if (showHours || hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Duration in milliseconds; 0 when the file can't be read.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is a millisecond string; a non-numeric one throws
            // NumberFormatException, a RuntimeException, which the catch turns into 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Logger.error("getVideoDuration " + path, e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * A frame of the video, or null.
     */
    public static Bitmap getThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // With no time given, the retriever picks the frame itself and may return null.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Logger.error("getThumbnail " + path, e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Release failures are logged and swallowed, so they never replace the caller's result or
     * exception.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger.error("release", e);
        }
    }

    /**
     * Adds a finished recording to MediaStore, so the video list finds it.
     */
    public static void insertVideo(Context context, String path, long durationMs) {
        File file = new File(path);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // MediaStore dates are in seconds, hence the division by 1000. A missing file gives 0 for
        // both the modified date and the size.
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        try {
            // The inserted row's Uri is not kept, and a failed insert is only logged.
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.error("insertVideo " + path, e);
        }
    }

    /**
     * The MediaStore _id of the video at path, or 0 when it has no row.
     */
    public static int getMediaId(Context context, String path) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error("getMediaId " + path, e);
        }
        // Also reached when the query throws or returns no cursor.
        return 0;
    }

    public static void deleteMedia(Context context, int mediaId) {
        try {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(mediaId)});
        } catch (Exception e) {
            Logger.error("deleteMedia " + mediaId, e);
        }
    }

    public static void renameMedia(Context context, int mediaId, String newPath, String newName) {
        ContentValues values = new ContentValues();
        // DATA, DISPLAY_NAME and TITLE of row mediaId are replaced together, so path and name stay
        // in step.
        values.put(MediaStore.Video.Media.DATA, newPath);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, newName);
        values.put(MediaStore.Video.Media.TITLE, newName);
        try {
            context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(mediaId)});
        } catch (Exception e) {
            Logger.error("renameMedia " + mediaId, e);
        }
    }
}

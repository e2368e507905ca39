/*
 * Joins the visible parts of several captured bitmaps into one tall image and saves it.
 * buildSegments scales each bitmap to a shared width and works out which rows to keep.
 * stitchSegments then adds up their heights and draws them one under another on a single canvas.
 */
package com.dravelor.livestreaming.videoeditor.stitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.dravelor.livestreaming.videoeditor.stitch.model.StitchExporter;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import java.util.ArrayList;

public class ImageStitcher {

    /**
     * Stitches the exporters top to bottom in list order, writes the result as JPEG to a fresh
     * stitched-image path and returns that path, or null when the write fails.
     */
    public static String stitchAndSave(ArrayList<StitchExporter> exporters) {
        String path = StorageUtils.getStitchedImagePath();
        Bitmap stitched = stitchSegments(buildSegments(exporters));
        return BitmapUtils.saveBitmap(stitched, path, Bitmap.CompressFormat.JPEG) ? path : null;
    }

    // Scales every bitmap to the narrowest width and maps its visible range to a source rect
    private static ArrayList<Segment> buildSegments(ArrayList<StitchExporter> exporters) {
        int minWidth = Integer.MAX_VALUE;
        for (StitchExporter exporter : exporters) {
            if (exporter.bitmap.getWidth() < minWidth) {
                minWidth = exporter.bitmap.getWidth();
            }
        }
        ArrayList<Segment> segments = new ArrayList<>();
        for (StitchExporter exporter : exporters) {
            // Overwrites the exporter's own startY, endY and originalHeight from top, bottom and
            // viewHeight on every call.
            exporter.startY = exporter.top;
            exporter.endY = exporter.bottom;
            exporter.originalHeight = exporter.viewHeight;
            // The visible range is taken as a fraction of the view height and then applied to the
            // bitmap's height. Example: a 1080x1920 bitmap with minWidth 720 is scaled to
            // 720x1280. With top 100, bottom 700 and viewHeight 1000, the fractions are 0.1 and
            // 0.6, giving offsetY 128 and height 768.
            float startY = (float) exporter.startY / exporter.originalHeight;
            float diffY = (float) (exporter.endY - exporter.startY) / exporter.originalHeight;
            Bitmap bitmap;
            if (minWidth != exporter.bitmap.getWidth()) {
                float scaleWidth = (float) minWidth / exporter.bitmap.getWidth();
                int height = (int) (scaleWidth * exporter.bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(exporter.bitmap, minWidth, height, true);
            } else bitmap = exporter.bitmap;
            Segment segment = new Segment();
            segment.bitmap = bitmap;
            // With viewHeight 0 the fractions above cannot be used, so the whole bitmap is kept.
            if (exporter.viewHeight == 0 || exporter.originalHeight == 0) {
                segment.offsetY = 0;
                segment.height = bitmap.getHeight();
            } else {
                segment.offsetY = (int) (startY * bitmap.getHeight());
                segment.height = (int) (diffY * bitmap.getHeight());
            }
            segment.srcRect = new Rect(0, segment.offsetY, bitmap.getWidth(), segment.offsetY + segment.height);
            segments.add(segment);
        }
        return segments;
    }

    private static Bitmap stitchSegments(ArrayList<Segment> segments) {
        // The width comes from the last segment, which matches all the others after scaling. An
        // empty list leaves width and height at 0, which Bitmap.createBitmap rejects.
        int width = 0;
        int height = 0;
        for (Segment segment : segments) {
            width = segment.bitmap.getWidth();
            height += segment.height;
        }
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        int offsetY = 0;
        Rect dest = new Rect();
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            // Each source rect goes into a destination of the same size, so segments are stacked
            // without stretching.
            dest.set(0, offsetY, width, offsetY + segment.height);
            canvas.drawBitmap(segment.bitmap, segment.srcRect, dest, null);
            offsetY += segment.height;
        }
        return resultBitmap;
    }

    /**
     * Holds one scaled bitmap and the rows to keep from it: height rows starting at offsetY, also
     * stored as srcRect.
     */
    static class Segment {

        Bitmap bitmap;
        int offsetY;
        int height;
        Rect srcRect;
    }
}

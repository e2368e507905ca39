package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * The logo bitmaps drawn over videos: a fresh mutable copy on every call, so a caller may recycle
 * it.
 */
public class BaseFunction {

    /** The watermark of recordings. */
    public static Bitmap loadWatermark(Context context) {
        return decodeMutable(context, R.drawable.logo_watermark);
    }

    /** The overlay logo of live streams. */
    public static Bitmap loadLiveLogo(Context context) {
        return decodeMutable(context, R.drawable.logo_live_overlay);
    }

    private static Bitmap decodeMutable(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}

/*
 * Sets the text's typeface from a bundled Roboto asset. The asset is chosen by the integer rf
 * attribute, which indexes FONTS. The font is loaded from assets on every construction.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.dravelor.livestreaming.videoeditor.R;

public class RecTextView extends AppCompatTextView {
    /**
     * Suffixes appended to "fonts/roboto". For example, index 1 selects "fonts/robotobold.ttf".
     */
    public static String[] FONTS = {"", "bold", "light", "medium", "thin"};

    public RecTextView(Context context) {
        super(context);
        init(context, null);
    }

    public RecTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int fontType = 0;
        if (attrs != null) {
            TypedArray typedArray = null;
            try {
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecTextView);
                // If reading the attribute throws, fontType stays 0 and the first entry is used.
                // The finally block recycles the TypedArray in both cases.
                fontType = typedArray.getInt(R.styleable.RecTextView_rf, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }

        // fontType must lie between 0 and 4 to index FONTS.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/roboto"
                + FONTS[fontType] + ".ttf"));
    }
}

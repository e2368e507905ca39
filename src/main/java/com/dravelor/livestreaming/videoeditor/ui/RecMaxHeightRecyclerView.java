/*
 * Caps a RecyclerView's height at maxHeight while leaving smaller heights alone. The cap comes
 * once, at construction, from the rvMaxHeight attribute or else the dp_200 dimension. onMeasure
 * then rewrites the incoming height spec before passing it to RecyclerView's own measuring.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;

public class RecMaxHeightRecyclerView extends RecyclerView {
    /**
     * Height limit in pixels. Any value above zero is applied in onMeasure.
     */
    private int maxHeight;

    public RecMaxHeightRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public RecMaxHeightRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecMaxHeightRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attrs, or when rvMaxHeight is absent or explicitly 0, the dp_200 resource becomes
     * the limit, so maxHeight is only left at 0 if that resource itself resolves to 0.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecMaxHeightRecyclerView);
            maxHeight = typedArray.getDimensionPixelOffset(R.styleable.RecMaxHeightRecyclerView_rvMaxHeight, 0);
            typedArray.recycle();
        }
        if (maxHeight == 0) {
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.dp_200);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A negative attribute value skips capping entirely. Example with maxHeight 600: EXACTLY
        // 800 becomes EXACTLY 600, AT_MOST 400 stays AT_MOST 400, and UNSPECIFIED becomes AT_MOST
        // 600.
        if (maxHeight > 0) {
            int height = MeasureSpec.getSize(heightSpec);
            switch (MeasureSpec.getMode(heightSpec)) {
                case MeasureSpec.EXACTLY:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight),
                            MeasureSpec.EXACTLY);
                    break;

                case MeasureSpec.AT_MOST:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height,
                            maxHeight), MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.UNSPECIFIED:
                    // UNSPECIFIED is turned into AT_MOST rather than EXACTLY, so a short list can
                    // still wrap below the cap instead of being stretched to it.
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}

package com.dravelor.livestreaming.videoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws a dark outline around its text, so it stays readable over any background.
 */
public class StrokeTextView extends TextView {
    private final TextPaint strokePaint = new TextPaint();
    private final float strokeWidth;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 2 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            // The outline is drawn line by line under the text that super draws on top of it.
            strokePaint.set(getPaint());
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(Color.BLACK);
            CharSequence text = layout.getText();
            canvas.save();
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            for (int i = 0; i < layout.getLineCount(); i++) {
                canvas.drawText(text, layout.getLineStart(i), layout.getLineEnd(i),
                        layout.getLineLeft(i), layout.getLineBaseline(i), strokePaint);
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}

/*
 * Edits a picture by touch and shows it fitted and centred in the view. The loaded bitmap is kept
 * untouched as source, and every change is written into edited, a mutable ARGB_8888 copy. Each
 * touch point is mapped back through the inverse of the fit matrix into picture pixels, so
 * strokes, mosaic blocks and the crop are all stored in picture coordinates. The crop is only
 * drawn as a shaded frame until getOutputBitmap cuts it out. release recycles both bitmaps, so the
 * view owns the bitmap passed to setImageBitmap.
 */
package com.dravelor.livestreaming.videoeditor.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Shows a picture fitted to the view and edits a copy of it by touch: BRUSH paints red strokes,
 * MOSAIC pixelates the blocks under the finger, CROP drags the rectangle to keep. Edits are made
 * on the pixels of the copy; the crop is applied by getOutputBitmap.
 */
public class EditPicturePreview extends View {

    public enum ActionState {
        NONE, BRUSH, CROP, MOSAIC
    }

    /**
     * Opaque red in ARGB form, written straight into pixels with setPixel.
     */
    private static final int BRUSH_COLOR = 0xFFFF3B30;
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private ActionState actionState = ActionState.NONE;
    private Bitmap source;
    private Bitmap edited;
    /**
     * Crop rectangle in picture pixels, with an exclusive right and bottom edge. Null means the
     * whole picture.
     */
    private Rect crop;
    /**
     * lastX and lastY hold the previous point of a stroke, and downX and downY hold the point
     * where a crop drag began, all in picture pixels.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;

    public EditPicturePreview(Context context) {
        this(context, null);
    }

    public EditPicturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
    }

    public ActionState getActionState() {
        return actionState;
    }

    public void setActionState(ActionState actionState) {
        this.actionState = actionState;
    }

    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        resetEdits();
    }

    /**
     * Drops every stroke, mosaic and crop: the picture is as loaded.
     */
    public void resetEdits() {
        // Recycling is limited to a copy that is not the source, so resetting never frees the
        // picture it is about to copy again.
        if (edited != null && edited != source) {
            edited.recycle();
        }
        // The copy must be mutable, because setPixel and setPixels throw on an immutable bitmap.
        edited = source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true);
        crop = null;
        invalidate();
    }

    /**
     * The edited picture, cut to the crop rectangle when one is set.
     */
    public Bitmap getOutputBitmap() {
        if (edited == null || crop == null) {
            // Without a crop, the edited bitmap itself is returned, not a copy, and release later
            // recycles it.
            return edited;
        }
        return Bitmap.createBitmap(edited, crop.left, crop.top, crop.width(), crop.height());
    }

    public void release() {
        if (edited != null) {
            edited.recycle();
            edited = null;
        }
        if (source != null) {
            source.recycle();
            source = null;
        }
    }

    /**
     * Fit-centre transform. For example, a 2000x1000 picture in a 1080x1920 view gets scale
     * min(0.54, 1.92) = 0.54 and is drawn at 1080x540, moved down by (1920 - 540) / 2 = 690. While
     * the view has no size, the matrix stays identity.
     */
    private void updateMatrix() {
        matrix.reset();
        if (edited == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / edited.getWidth(), (float) getHeight() / edited.getHeight());
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - edited.getWidth() * scale) / 2f, (getHeight() - edited.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (edited == null || edited.isRecycled()) {
            return;
        }
        // Rebuilt on every draw because the view's size can change between frames.
        updateMatrix();
        canvas.drawBitmap(edited, matrix, bitmapPaint);
        if (crop != null) {
            // The crop is mapped into view coordinates. Four rectangles then shade everything
            // outside it, and a white stroke outlines it.
            RectF frame = new RectF(crop);
            matrix.mapRect(frame);
            canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (edited == null || actionState == ActionState.NONE) {
            // Returning false leaves the gesture to the parent, and this view then gets no further
            // events of it.
            return false;
        }
        updateMatrix();
        Matrix inverse = new Matrix();
        // The inverse turns a view touch point into a picture pixel, even outside the picture, so
        // setCrop clamps and dab and pixelate clip.
        matrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                // Brush and mosaic mark the picture on touch-down, so a plain tap leaves a dab.
                // Crop waits for movement.
                if (actionState != ActionState.CROP) {
                    editAlong(x, y, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (actionState == ActionState.CROP) {
                    // The rectangle always spans from the touch-down point to the current point,
                    // so a drag in any direction works.
                    setCrop(downX, downY, x, y);
                } else {
                    editAlong(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
                break;
            default:
                // Other actions, such as a second pointer or a cancel, are consumed without
                // editing or redrawing.
                return true;
        }
        invalidate();
        return true;
    }

    private void setCrop(float x1, float y1, float x2, float y2) {
        // Clamping into [0, width] and [0, height] fits Rect's exclusive edges. For example, a
        // drag from (-50, 10) to (300, 400) on a 1000x800 picture gives (0, 10, 300, 400).
        int left = clamp(Math.min(x1, x2), edited.getWidth());
        int right = clamp(Math.max(x1, x2), edited.getWidth());
        int top = clamp(Math.min(y1, y2), edited.getHeight());
        int bottom = clamp(Math.max(y1, y2), edited.getHeight());
        // Rectangles of one pixel or less on either side are ignored, so a tap in crop mode keeps
        // the previous crop.
        if (right - left > 1 && bottom - top > 1) {
            crop = new Rect(left, top, right, bottom);
        }
    }

    private static int clamp(float value, int max) {
        return (int) Math.max(0, Math.min(value, max));
    }

    /**
     * Brush dabs or mosaic blocks at steps along the segment, in picture pixels.
     */
    private void editAlong(float x1, float y1, float x2, float y2) {
        // The radius scales with the longer side of the picture, with a minimum of 3. For example,
        // on a 2400x1200 picture the brush gets 20 and the mosaic gets 80.
        int size = Math.max(edited.getWidth(), edited.getHeight());
        int radius = Math.max(3, size / (actionState == ActionState.MOSAIC ? 30 : 120));
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        // Samples are spaced about half a radius apart so that the dabs overlap. For example, a
        // 100-pixel segment with radius 20 gives 10 steps and 11 dabs spaced 10 pixels apart. A
        // zero-length segment still gets one step.
        int steps = Math.max(1, (int) (length / Math.max(1, radius / 2)));
        for (int i = 0; i <= steps; i++) {
            int x = (int) (x1 + (x2 - x1) * i / steps);
            int y = (int) (y1 + (y2 - y1) * i / steps);
            if (actionState == ActionState.BRUSH) {
                dab(x, y, radius);
            } else {
                pixelate(x, y, radius);
            }
        }
    }

    private void dab(int cx, int cy, int radius) {
        // The square around the point is clipped to the bitmap, and only pixels within the radius
        // are painted, which makes a filled disc.
        for (int y = Math.max(0, cy - radius); y <= Math.min(edited.getHeight() - 1, cy + radius); y++) {
            for (int x = Math.max(0, cx - radius); x <= Math.min(edited.getWidth() - 1, cx + radius); x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) {
                    edited.setPixel(x, y, BRUSH_COLOR);
                }
            }
        }
    }

    /**
     * Fills each block of the grid near the point with the mean colour of the loaded picture there.
     */
    private void pixelate(int cx, int cy, int radius) {
        // Block starts are rounded down to multiples of block, so every pass hits the same grid
        // and re-fills blocks consistently. For example, with radius 80, block 40 and cx 100,
        // blocks start at 0, 40, 80, 120 and 160 while below 180.
        int block = Math.max(2, radius / 2);
        int width = edited.getWidth();
        int height = edited.getHeight();
        for (int by = Math.max(0, (cy - radius) / block * block); by < Math.min(height, cy + radius); by += block) {
            for (int bx = Math.max(0, (cx - radius) / block * block); bx < Math.min(width, cx + radius); bx += block) {
                // Blocks at the right or bottom edge are narrowed to fit the bitmap.
                int w = Math.min(block, width - bx);
                int h = Math.min(block, height - by);
                int[] pixels = new int[w * h];
                // Colours are read from source, so a mosaic block replaces any brush strokes
                // beneath it with the loaded picture's average.
                source.getPixels(pixels, 0, w, bx, by, w, h);
                // The long sums cannot overflow. The unsigned shift keeps alpha positive, since a
                // signed shift would carry the sign bit down.
                long a = 0, r = 0, g = 0, b = 0;
                for (int p : pixels) {
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                int n = pixels.length;
                // Repacks the per-channel means into one ARGB int, which is written to every pixel
                // of the block.
                int mean = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                Arrays.fill(pixels, mean);
                edited.setPixels(pixels, 0, w, bx, by, w, h);
            }
        }
    }
}

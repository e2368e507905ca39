/*
 * Draws a full-frame pause cover once, in the constructor: a vertical gradient, a centred logo, a
 * top-right badge and a caption. It uploads the result into a GL_TEXTURE_2D for OffscreenTexture
 * to draw. The constructor makes GL calls, so it needs a current GL context, as ScreenEncoder's
 * setup provides. drawFrame retries the upload when textureReady is false and then draws the
 * stored texture with the given matrix. The bitmap stays in memory after the upload.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.text.TextPaint;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.render.GlTexture;
import com.dravelor.livestreaming.videoeditor.render.GlUtil;
import com.dravelor.livestreaming.videoeditor.render.OffscreenTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class WatermarkTexture extends OffscreenTexture {
    private Bitmap bitmap;
    private final Context context;
    private int textureId = -1;
    /**
     * True only once pixels have reached the texture; drawFrame uploads again until then.
     */
    private boolean textureReady = false;

    public WatermarkTexture(Context context, GlTexture texture, int width, int height) {
        super(texture, width, height);
        this.context = context;
        generateBitmap();
        uploadBitmap();
    }

    // Draws the gradient background, the centred logo, the corner badge and the caption
    private void generateBitmap() {
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888, at lower colour precision.
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(this.bitmap);
        drawGradient(canvas, this.width / 2, 0.0f, this.width / 2, this.height, new int[]{this.context.getResources().getColor(R.color.live_cover_top), this.context.getResources().getColor(R.color.live_cover_bottom)}, null, new Rect(0, 0, this.width, this.height));
        Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.live_cover_logo);
        // The logo takes 60% of the frame height and keeps its aspect ratio. For a 720-pixel frame
        // and a 500x250 logo that is 432 high and 864 wide, with top (720 - 432) / 2 = 144.
        int logoHeight = roundToInt(this.height * 0.6f);
        int logoWidth = roundToInt((float) logoHeight * logo.getWidth() / logo.getHeight());
        float top = (this.height - logoHeight) / 2.0f;
        drawScaledBitmap(canvas, logo, logoWidth, logoHeight, (this.width - logoWidth) / 2.0f, top, null);
        Bitmap badge = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.live_cover_badge);
        int badgeHeight = roundToInt(this.height * 0.09f);
        int badgeWidth = roundToInt((float) badgeHeight * badge.getWidth() / badge.getHeight());
        // The badge inset is 5% of the shorter side: 1280x720 gives min(64, 36) = 36 pixels from
        // the top and right edges.
        float margin = Math.min(this.width * 0.05f, this.height * 0.05f);
        drawScaledBitmap(canvas, badge, badgeWidth, badgeHeight, this.width - badgeWidth - margin, margin, null);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        // Text size scales with frame width against a 1280-pixel reference, so a 640-wide frame
        // uses half the dimension.
        textPaint.setTextSize(this.context.getResources().getDimensionPixelOffset(R.dimen.live_cover_text_size) * (this.width / 1280.0f));
        String caption = this.context.getResources().getString(R.string.live_cover_caption);
        float captionWidth = textPaint.measureText(caption);
        // The y value is the text baseline. For 720 high it is 144 + 432 + 72 = 648.
        drawLabel(canvas, caption, (this.width - captionWidth) / 2.0f, top + logoHeight + roundToInt(this.height * 0.1f), textPaint);
    }

    private void drawGradient(Canvas canvas, float startingX, float startingY, float endingX, float endingY, int[] colors, float[] positions, Rect bounds) {
        if (colors != null && bounds != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new LinearGradient(startingX, startingY, endingX, endingY, colors, positions, Shader.TileMode.REPEAT));
            canvas.drawRect(bounds, paint);
        }
    }

    private void drawScaledBitmap(Canvas canvas, Bitmap bm, int scaledWidth, int scaledHeight, float left, float top, Paint paint) {
        if (bm != null) {
            // When the size already matches, createScaledBitmap may return the same bitmap, and
            // this check keeps it from being recycled before drawing.
            Bitmap scaledImage = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, false);
            if (bm != scaledImage) {
                bm.recycle();
            }
            canvas.drawBitmap(scaledImage, left, top, paint);
            // Both the source and the scaled copy end up recycled, so a caller's bitmap can't be
            // used after this call.
            scaledImage.recycle();
        }
    }

    private void drawLabel(Canvas canvas, String text, float left, float top, TextPaint paint) {
        if (text != null && paint != null) {
            canvas.drawText(text, left, top, paint);
        }
    }

    private void uploadBitmap() {
        if (this.textureId == -1) {
            this.textureId = createTexture();
            this.textureReady = false;
        }
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
            int[] pixels = new int[(width * height)];
            this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // ARGB ints become RGBA ints, stored big-endian so the bytes are R, G, B, A as
            // GL_RGBA reads them.
            for (int i = 0; i < pixels.length; i++) {
                // Rotating left by 8 bits moves alpha from the top byte to the bottom; 0x80FF0000
                // becomes 0xFF000080.
                pixels[i] = (pixels[i] << 8) | (pixels[i] >>> 24);
            }
            // Four bytes per pixel in direct memory, as glTexImage2D reads native memory.
            ByteBuffer buf = ByteBuffer.allocateDirect((width * height) * 4).order(ByteOrder.BIG_ENDIAN);
            IntBuffer intBuf = buf.asIntBuffer();
            intBuf.put(pixels);
            ((Buffer) intBuf).position(0);
            ((Buffer) buf).position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuf);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            this.textureReady = true;
        }
    }

    private int roundToInt(float value) {
        // Rounds half up for non-negative values, so 64.8 gives 65. Every caller here passes a
        // non-negative value.
        return (int) (value + 0.5f);
    }

    @Override
    public int createTexture() {
        int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        GlUtil.checkGlError("glGenTextures");
        int textureHandle = textureHandles[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return textureHandle;
    }

    public void drawFrame(float[] texMatrix) {
        if (!this.textureReady) {
            uploadBitmap();
        }
        // The texture id from uploadBitmap is drawn through the base class with the
        // SurfaceTexture's matrix.
        super.drawTexture(this.textureId, texMatrix);
    }
}

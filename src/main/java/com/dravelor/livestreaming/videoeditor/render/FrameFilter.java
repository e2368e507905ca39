package com.dravelor.livestreaming.videoeditor.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Draws an overlay bitmap, blended, into a rectangle of its own size whose lower-left corner is at
 * (x, y) of the frame.
 */
public class FrameFilter extends OffscreenTexture {
    public enum WatermarkPosition {
        BOTTOM_RIGHT
    }

    private final int x;
    private final int y;
    private final int textureId;
    private int viewportWidth;
    private int viewportHeight;

    public FrameFilter(Bitmap overlay, int x, int y) {
        super(new GlTexture(GlTexture.GlTextureType.TEXTURE_2D), overlay.getWidth(), overlay.getHeight());
        this.x = x;
        this.y = y;
        textureId = createTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError("texImage2D");
    }

    public void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public void draw(float[] matrix) {
        drawAt(x, y, textureId, matrix);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    }
}

package com.dravelor.livestreaming.videoeditor.render;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport of width x height with a GlTexture program.
 */
public class OffscreenTexture {
    private static final FloatBuffer FULL_RECTANGLE = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer FULL_RECTANGLE_TEX = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    protected final int width;
    protected final int height;
    private GlTexture program;

    public OffscreenTexture(GlTexture program, int width, int height) {
        this.program = program;
        this.width = width;
        this.height = height;
    }

    public int createTexture() {
        return program.createTextureObject();
    }

    public void drawTexture(int textureId, float[] texMatrix) {
        drawAt(0, 0, textureId, texMatrix);
    }

    protected void drawAt(int left, int bottom, int textureId, float[] texMatrix) {
        GLES20.glViewport(left, bottom, width, height);
        program.draw(GlUtil.IDENTITY_MATRIX, FULL_RECTANGLE, 4, texMatrix, FULL_RECTANGLE_TEX, textureId);
    }

    /** With doEglCleanup the program is deleted too, which needs its EGL context current. */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}

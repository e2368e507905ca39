package com.dravelor.livestreaming.videoeditor.render;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an Android Surface, rendered with the EglCore's context.
 */
public class RenderTarget {
    protected final EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public RenderTarget(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void setSurface(Surface surface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void releaseEgl() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}

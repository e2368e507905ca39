/*
 * Wraps an Android Surface as a render target. releaseSurface() calls releaseEgl() every time,
 * releases the Surface only when releaseOnClose was set, and then nulls it, so a repeat call skips
 * the Surface.
 */
package com.dravelor.livestreaming.videoeditor.render;

import android.view.Surface;

public class SurfaceOutput extends RenderTarget {
    private Surface surface;
    private boolean releaseOnClose;

    public SurfaceOutput(EglCore eglCore, Surface surface, boolean releaseOnClose) {
        super(eglCore);
        setSurface(surface);
        this.surface = surface;
        this.releaseOnClose = releaseOnClose;
    }

    public void releaseSurface() {
        releaseEgl();
        if (surface != null) {
            if (releaseOnClose) {
                surface.release();
            }
            surface = null;
        }
    }
}

// Stand-in for the device's screen as a virtual display mirrors it: an ImageReader's Surface gets one
// frame of the display's size (the app's activity windows drawn over a plain dark frame), a
// SurfaceTexture's Surface gets a frame-available signal 30 times a second while the display lives.
package com.dravelor.livestreaming.videoeditor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class HostScreen {
    static final int BACKGROUND = 0xFF263238;
    private static final Map<Object, Bitmap> FRAMES = new WeakHashMap<>();
    private static volatile Bitmap lastFrame;

    private HostScreen() {
    }

    static void mirror(VirtualDisplay display, android.view.Surface surface, int width, int height) {
        if (surface == null) {
            return;
        }
        Object shadow = Shadow.extract(surface);
        SurfaceTexture texture = shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture() : null;
        if (texture != null) {
            pump(display, surface, texture);
            return;
        }
        Object reader = null;
        if (surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            // The reader is signalled at once, as a display's first frame comes quickly; the one
            // reading the image waits until the screen is drawn.
            reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            synchronized (FRAMES) {
                FRAMES.put(reader, null);
            }
        }
        Bitmap frame = reader != null ? null : drawScreen(width, height);
        try {
            Canvas canvas = surface.lockCanvas(null);
            if (frame != null) {
                canvas.drawBitmap(frame, 0, 0, null);
            }
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (frame == null) {
            frame = drawScreen(width, height);
        }
        lastFrame = frame;
        if (reader != null) {
            synchronized (FRAMES) {
                FRAMES.put(reader, frame);
                FRAMES.notifyAll();
            }
        }
    }

    /** The frame last shown to the ImageReader, or the last frame drawn, or a plain one. */
    static Bitmap frameFor(Object imageReader, int width, int height) {
        Bitmap frame;
        synchronized (FRAMES) {
            long end = System.currentTimeMillis() + 10000;
            while (FRAMES.containsKey(imageReader) && FRAMES.get(imageReader) == null
                    && System.currentTimeMillis() < end) {
                try {
                    FRAMES.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            frame = FRAMES.get(imageReader);
        }
        if (frame == null) {
            frame = lastFrame;
        }
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(BACKGROUND);
        }
        return frame;
    }

    private static Bitmap drawScreen(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BACKGROUND);
        // Off the main looper no windows are drawn, so the frame is only the plain background,
        // unlike a real screen mirror.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return frame;
        }
        Canvas canvas = new Canvas(frame);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        for (int i = 0; i < views.size() && i < params.size(); i++) {
            View view = views.get(i);
            // Only the app's own top-level windows that are visible and laid out are drawn; system
            // UI held outside WindowManagerGlobal's lists does not appear.
            if (params.get(i).type < WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
                view.draw(canvas);
            }
        }
        return frame;
    }

    private static void pump(final VirtualDisplay display, final android.view.Surface surface, SurfaceTexture texture) {
        final WeakReference<SurfaceTexture> target = new WeakReference<>(texture);
        Thread thread = new Thread(() -> {
            while (display.getToken() != null && surface.isValid() && target.get() != null) {
                // The texture gets only the frame-available event, so its listener fires about
                // every 33 ms but no pixels reach it.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, target));
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "HostScreenFrames");
        thread.setDaemon(true);
        thread.start();
    }
}

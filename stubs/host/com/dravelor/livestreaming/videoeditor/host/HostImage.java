// Stand-in for the pixels of an ImageReader image (android.media.ImageReader$SurfaceImage), which
// Robolectric's ShadowImageReader signals but gives no planes: one RGBA_8888 plane holding the
// frame HostScreen showed to that reader.
package com.dravelor.livestreaming.videoeditor.host;

import android.graphics.Bitmap;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class HostImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        Object reader = ReflectionHelpers.getField(image, "this$0");
        int width = getWidth();
        int height = getHeight();
        Bitmap frame = HostScreen.frameFor(reader, width, height);
        final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        // Rows are packed at exactly width*4 bytes, whereas a real RGBA_8888 image may pad its
        // rows, so its rowStride can exceed width*4.
        final int rowStride = width * 4;
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return pixels;
            }
        }};
    }
}

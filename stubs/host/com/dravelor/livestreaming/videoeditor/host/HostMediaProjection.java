// Stand-in for the device's screen capture (MediaProjection.createVirtualDisplay): the virtual display
// is made by Robolectric's DisplayManager, and HostScreen feeds its Surface with frames of the screen.
package com.dravelor.livestreaming.videoeditor.host;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class HostMediaProjection {

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        HostScreen.mirror(display, surface, width, height);
        return display;
    }
}

// Stand-in for the device's screen-capture consent (MediaProjectionManager): the capture intent names
// the system's consent screen (registered by HostDevice so it resolves; HostDevice.answerScreenCapture
// gives its result), and a RESULT_OK result hands out a MediaProjection whose service side does
// nothing.
package com.dravelor.livestreaming.videoeditor.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class HostMediaProjectionManager {

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent().setComponent(HostDevice.CAPTURE_PROMPT);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // The service behind this MediaProjection does no system work: boolean calls answer true,
        // int and long calls 0, and other calls null, unlike the platform's projection service.
        IMediaProjection service = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return true;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == long.class) {
                        return 0L;
                    } else if (method.getName().equals("toString")) {
                        return "HostMediaProjection";
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        return new MediaProjection(context, service, context.getSystemService(DisplayManager.class));
    }
}

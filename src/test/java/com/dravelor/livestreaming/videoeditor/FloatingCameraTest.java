/*
 * Tests the floating camera overlay that RecService shows. The service is driven by the same start
 * commands the app sends, and the camera is checked through Robolectric's ShadowCamera. command()
 * sends a command and deliver() passes each queued service start to one shared ServiceController,
 * creating it on first use, so every command should go through these helpers. Camera state is read
 * from the preview view's fields by reflection. The camera opens off the main thread, so the tests
 * wait for it with timeouts.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.livestreaming.videoeditor.floating.FloatingCameraView;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.settings.dialog.ToggleListDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class FloatingCameraTest extends AppTest {
    /**
     * These match Camera.CameraInfo's CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
     */
    private static final int BACK = 0;
    private static final int FRONT = 1;
    /**
     * Null until the first delivered intent. A test that destroys the service sets it back to null
     * so the next command builds a new one.
     */
    private ServiceController<RecService> service;

    /** Sends the command as the app does; the system hands the start intent to the service. */
    private void command(String cmd) {
        RecService.sendCommand(app, cmd);
        deliver();
    }

    private void deliver() {
        Intent intent;
        // Keeps draining until the queue is empty, so starts queued while a command is handled are
        // delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RecService.class, intent).create();
            }
            // Each intent becomes one onStartCommand call with startId 1.
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    private static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 faces back with orientation 90, and every other id faces front with 270, so
            // a count of 2 gives one of each.
            info.facing = id == 0 ? BACK : FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static View card(FloatingCameraView window) {
        // The card is the window's first child, and its layout params hold the preview size.
        return window.getChildAt(0);
    }

    /** The camera the preview holds, null while none is open. */
    private static Camera openCamera(FloatingCameraView window) {
        // Child 1 of the card is the preview. Its "driver" field holds a "camera" field, which is
        // null while no camera is open.
        Object preview = ((ViewGroup) card(window)).getChildAt(1);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "driver"), "camera");
    }

    private Camera awaitCamera(FloatingCameraView window) {
        // The camera opens, then starts its preview, on a background thread.
        waitUntil("camera previewing", 5000, () -> openCamera(window) != null && shadowOf(openCamera(window)).isPreviewing());
        idle();
        return openCamera(window);
    }

    private void assertClosed(Camera camera) {
        // Closed means no overlay window, a released camera and setting_camera stored false. The
        // default read is true, so a missing value fails the check.
        assertNull(window(FloatingCameraView.class));
        waitUntil("camera released", 5000, () -> shadowOf(camera).isReleased());
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_camera", true));
    }

    private boolean broadcast(String action) {
        // True if any broadcast sent so far had this action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void cameraShowsFromTheToolsAndGoesByCommandOrConfirm() {
        addCameras(2);
        // Opening the tools and tapping the camera toggle turns the setting on and shows the
        // overlay. deliver() passes on the start that the toggle queues.
        command("RecService.CMD_OPEN_TOOL");
        window(ToggleListDialog.class).findViewById(R.id.setting_camera).performClick();
        deliver();
        assertTrue(SettingsStore.INSTANCE.getBoolean("setting_camera", false));
        FloatingCameraView window = window(FloatingCameraView.class);
        assertEquals(R.id.camera_float_view, window.getId());
        assertTrue(broadcast("record.receiver.BROADCAST_CAMERA_ATTACHED"));
        Camera camera = awaitCamera(window);
        // With two cameras, the front camera (id 1) is the one opened.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, window.findViewById(R.id.action_confirm).getVisibility());

        // Closing by command releases the camera and broadcasts the removal.
        command("RecService.CMD_REMOVE_FLOAT_CAMERA");
        assertClosed(camera);
        assertTrue(broadcast("record.receiver.BROADCAST_CAMERA_REMOVED"));

        command("RecService.CMD_ATTACH_FLOAT_CAMERA");
        camera = awaitCamera(window(FloatingCameraView.class));
        // The confirm button closes the overlay the same way.
        window(FloatingCameraView.class).findViewById(R.id.action_confirm).performClick();
        assertClosed(camera);
    }

    private static void drag(View handle, float toX, float toY) {
        // Every event shares one event time. The handle sees a down at (10,10), a move to (30,30),
        // a move to the target and an up there.
        long down = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 30, 30, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, toX, toY, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void handleResizesWithinItsBoundsAndFlipSwitchesCamera() {
        addCameras(2);
        command("RecService.CMD_ATTACH_FLOAT_CAMERA");
        FloatingCameraView window = window(FloatingCameraView.class);
        Camera front = awaitCamera(window);
        int min = app.getResources().getDimensionPixelSize(R.dimen.floating_camera_min_size);
        int max = app.getResources().getDimensionPixelSize(R.dimen.floating_camera_max_size);

        View handle = window.findViewById(R.id.drag_handle);
        // Dragging far out clamps the card width to the max size. Dragging far in clamps both
        // width and height to the min.
        drag(handle, 2000, 2000);
        assertEquals(max, card(window).getLayoutParams().width);
        drag(handle, -500, -500);
        assertEquals(min, card(window).getLayoutParams().width);
        assertEquals(min, card(window).getLayoutParams().height);

        View flip = window.findViewById(R.id.action_flip);
        assertEquals(View.VISIBLE, flip.getVisibility());
        // Flip releases the front camera and opens the back camera, id 0.
        flip.performClick();
        waitUntil("back camera", 5000, () -> openCamera(window) != null && openCamera(window) != front);
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        command("RecService.CMD_REMOVE_FLOAT_CAMERA");
        // Removing the overlay stores the last card size, here the min.
        assertEquals(min, SettingsStore.INSTANCE.getInt("floating_camera_size", 0));

        // Destroying the service and resetting the controller lets the next command build a fresh
        // service that sees only the back camera.
        service.destroy();
        service = null;
        ShadowCamera.clearCameraInfo();
        addCameras(1);
        command("RecService.CMD_ATTACH_FLOAT_CAMERA");
        // With one camera the flip button is gone, and the card comes back at the stored min size.
        assertEquals(View.GONE, window(FloatingCameraView.class).findViewById(R.id.action_flip).getVisibility());
        assertEquals(min, card(window(FloatingCameraView.class)).getLayoutParams().width);
    }

    @Test
    public void withoutACameraTheOverlayToastsAndCloses() {
        // No cameras are registered, so opening fails: the overlay shows the camera error toast,
        // closes and turns setting_camera off.
        command("RecService.CMD_ATTACH_FLOAT_CAMERA");
        waitUntil("closed", 5000, () -> window(FloatingCameraView.class) == null);
        assertEquals(app.getString(R.string.str_error_camera), lastToast());
        assertFalse(SettingsStore.INSTANCE.getBoolean("setting_camera", true));
    }
}

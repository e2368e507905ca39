/*
 * Robolectric tests of the screenshot flow. A capture is requested either by a start command or by
 * a tap on the floating button, and the capture prompt is answered through inherited helpers. The
 * tests then check the saved picture, the notification posted under id 5245 and that
 * notification's actions. shoot is the step all capture tests share: it expects the float to be
 * hidden while the prompt is open, then waits in turn for a new file, for the preview image view
 * and for a new add-screenshot broadcast. It returns the file named by the newest broadcast, so
 * each test must start the service and request a capture before calling it.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dravelor.livestreaming.videoeditor.activities.EditPictureActivity;
import com.dravelor.livestreaming.videoeditor.activities.PicturePreviewActivity;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.receiver.RecReceiver;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog2;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ScreenshotTest extends CaptureTest {
    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Answers the capture prompt the last request opened and waits for the saved picture. */
    private File shoot() throws InterruptedException {
        // Counts the add-screenshot broadcasts already seen, so the wait below ends only on one
        // sent by this capture; in the two-shot test the second call starts from a count of 1.
        int before = broadcasts("record.receiver.BROADCAST_ADD_SCREEN_SHOT").size();
        idle();
        // The floating screenshot button must be hidden while the prompt is open; the refusal test
        // checks that it comes back.
        assertEquals(View.GONE, overlay(R.id.screen_shot_float).getVisibility());
        File dir = new File(StorageUtils.getScreenshotDirectory());
        // File count before the capture; a new entry in the directory is the first sign the
        // picture was written. dir.list() returns null when the directory does not exist, so the
        // directory must already exist here.
        int files = dir.list().length;
        answer(fakeActivity(), true);
        // The shrinking preview shows while the picture is saved.
        for (int i = 0; i < 500 && dir.list().length == files; i++) {
            // Polls every 10 ms for at most 500 rounds, about five seconds; if no file appears the
            // loop just ends and the assertions below fail instead.
            Thread.sleep(10);
        }
        // Runs main-looper tasks one at a time rather than idling everything, stopping as soon as
        // the preview image view exists or the queue is empty, so the check below sees the state
        // right after the task that added the preview.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (overlay(R.id.img) == null && !looper.isIdle()) {
            looper.runOneTask();
        }
        assertNotNull(overlay(R.id.img));
        // Waits up to 5000 ms for the broadcast count to pass the value taken at the start.
        waitUntil("screenshot", 5000, () -> broadcasts("record.receiver.BROADCAST_ADD_SCREEN_SHOT").size() > before);
        List<String> paths = broadcasts("record.receiver.BROADCAST_ADD_SCREEN_SHOT");
        // The last broadcast payload is the newest path; earlier entries belong to earlier shots
        // in the same test.
        return new File(paths.get(paths.size() - 1));
    }

    /** Fires the notification's PendingIntent; the broadcast goes to RecReceiver. */
    private void fire(PendingIntent intent) throws Exception {
        intent.send();
        idle();
    }

    /** The user's tap on a floating button. */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void takeScreenshot() throws Exception {
        startService();
        send("RecService.CMD_SCREEN_SHOT");
        File file = shoot();

        // The file must lie directly in the screenshot directory and carry the fixed name suffix.
        assertEquals(new File(StorageUtils.getScreenshotDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith("_scr_toprecorder.jpg"));
        Point screen = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(screen);
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels, so the picture's size can be compared with the display's real size, system
        // bars included.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        byte[] head = new byte[3];
        // Exactly three header bytes must be read; a short read fails here, before the byte
        // comparison.
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(3, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);
        assertEquals(screen.x, options.outWidth);
        assertEquals(screen.y, options.outHeight);
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());

        Notification notification = shadowOf(notifications()).getNotification(5245);
        // Aspect ratios are compared as integer percentages within 1: a 1080 by 1920 screen gives
        // 1920*100/1080 = 177, so a picture whose ratio computes to 176, 177 or 178 passes.
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The notification scales its picture down, keeping the shape.
        assertEquals(screen.y * 100 / screen.x, picture.getHeight() * 100 / picture.getWidth(), 1);
        // Three actions, which notificationActions uses by index, and high priority when the
        // disable-popup setting has not been set.
        assertEquals(3, notification.actions.length);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
    }

    @Test
    public void popupOffAndTwoShotsFromTheButton() throws Exception {
        // Set before the service starts; with it, the notification is posted without high priority
        // and its channel reports low importance.
        SettingsStore.INSTANCE.putBoolean("setting_disable_popup_screen_shot", true);
        startService();
        // The first shot comes from a tap on the floating button instead of the start command.
        tap(overlay(R.id.screen_shot_float));
        File first = shoot();
        Notification notification = shadowOf(notifications()).getNotification(5245);
        assertNotEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications().getNotificationChannel("recorder_chanel_002").getImportance());

        // File names have a resolution of one second.
        long second = System.currentTimeMillis() / 1000;
        // Busy-waits in 20 ms steps until the wall clock enters the next second, so the second
        // file cannot get the same name as the first.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        tap(overlay(R.id.screen_shot_float));
        File second2 = shoot();
        // Two distinct files that both still exist show the second shot did not replace the first.
        assertNotEquals(first, second2);
        assertTrue(first.exists() && second2.exists());
        // The notification now belongs to the latest shot: its saved content intent carries a
        // bundle under the open-screenshot key holding the second path.
        Intent open = shadowOf(shadowOf(notifications()).getNotification(5245).contentIntent).getSavedIntent();
        assertEquals(second2.getPath(), open.getBundleExtra(RecReceiver.ACTION_OPEN_SCREENSHOT).getString(RecReceiver.EXTRA_FILE_PATH));
    }

    @Test
    public void notificationActions() throws Exception {
        startService();
        send("RecService.CMD_SCREEN_SHOT");
        File file = shoot();
        Notification notification = shadowOf(notifications()).getNotification(5245);

        // The content intent opens the preview with this file first in its path list.
        fire(notification.contentIntent);
        Intent preview = started(PicturePreviewActivity.class);
        assertEquals(file.getPath(), preview.getStringArrayListExtra(PicturePreviewActivity.FILE_PATH_LIST).get(0));

        // Actions are used by index: 0 edits, 2 shares and 1 deletes. Delete runs last so the file
        // still exists for the others.
        fire(notification.actions[0].actionIntent);
        Intent edit = started(EditPictureActivity.class);
        assertEquals(file.getPath(), edit.getStringExtra("file_path"));

        fire(notification.actions[2].actionIntent);
        // The share action adds a ShareDialog2 as the newest window; its private type and filePath
        // fields are read by reflection.
        View share = windows().get(windows().size() - 1);
        assertTrue(share instanceof ShareDialog2);
        assertEquals(ShareDialog2.ShareKind.IMAGE, ReflectionHelpers.getField(share, "type"));
        assertEquals(file.getPath(), ReflectionHelpers.getField(share, "filePath"));
        ((ShareDialog2) share).dismissPopup();

        fire(notification.actions[1].actionIntent);
        // The delete action only asks first; the file stays until the confirmation's positive
        // button is clicked.
        assertTrue(file.exists());
        overlay(R.id.rec_dialog_positive).performClick();
        waitUntil("deleted", 5000, () -> !file.exists());
        // The remove broadcast carries the deleted path; get(0) relies on this being the test's
        // first remove broadcast.
        assertEquals(file.getPath(), broadcasts("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT").get(0));
    }

    @Test
    public void refusedConsentLeavesNoFileAndShowsTheFloatsAgain() {
        startService();
        send("RecService.CMD_SCREEN_SHOT");
        idle();
        assertEquals(View.GONE, overlay(R.id.screen_shot_float).getVisibility());
        // Refuses the prompt by answering false.
        answer(fakeActivity(), false);
        idle();
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());
        // Nothing may be left behind: the directory listing must be an empty array, not null, with
        // no add broadcast and no notification.
        assertArrayEquals(new String[0], new File(StorageUtils.getScreenshotDirectory()).list());
        assertTrue(broadcasts("record.receiver.BROADCAST_ADD_SCREEN_SHOT").isEmpty());
        assertNull(shadowOf(notifications()).getNotification(5245));
    }
}

/*
 * Drives the screen-recording service end to end under Robolectric. Commands go to RecService, and
 * the consent and audio-permission prompts that FakeActivity shows are answered. The main looper
 * is advanced through countdowns, and the test then checks the MP4 that was written, its
 * MediaStore row, the broadcasts and the visibility of the overlays. Helpers from the CaptureTest
 * base (startService, send, overlay, fakeActivity, answer, events, broadcasts, started) carry
 * state from one step to the next, so each test calls them in the order a user would act. Byte
 * searches over the written file show which tracks reached it.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dravelor.livestreaming.videoeditor.activities.DialogRecordResultActivity;
import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.activities.PlayerActivity2;
import com.dravelor.livestreaming.videoeditor.floating.CountdownView;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

public class RecordingTest extends CaptureTest {
    /**
     * Reads the text of the last foreground notification the service posted, which is how the
     * tests tell the idle, recording and paused states apart. String.valueOf turns a missing text
     * into "null", so a comparison fails instead of throwing.
     */
    private String notificationText(RecService rec) {
        Notification n = shadowOf(rec).getLastForegroundNotification();
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of Robolectric's
     * clock, such as the countdown's steps.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean contains(byte[] data, byte... part) {
        return indexOf(data, part) >= 0;
    }

    /**
     * Finds the first offset where part occurs in data, or returns -1. The bound i + part.length
     * <= data.length keeps data[i + j] in range, and an empty part matches at 0. On the first
     * mismatch, the labelled continue moves on to the next start offset. Example: data {1,0,0,0,1}
     * and part {0,0,1}: i=1 fails at j=2 because data[3] is 0, and i=2 matches, so the result is
     * 2.
     */
    private static int indexOf(byte[] data, byte... part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A video sample (IDR slice start) and an audio sample (silent AAC frame) of the host codecs. */
    private static final byte[] VIDEO = {0, 0, 0, 1, 0x65, (byte) 0x88};
    private static final byte[] AUDIO = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};

    @Test
    public void recordPauseResumeStop() throws Exception {
        // A countdown setting of 1 plus a denied RECORD_AUDIO permission makes the start go
        // through the permission request and then the countdown before capture begins.
        SettingsStore.INSTANCE.putInt("setting_countdown", 1);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RecService rec = startService();
        View menu = overlay(R.id.id_menu);
        assertNotNull(menu);

        send("RecService.CMD_START_RECORD");
        ActivityController<FakeActivity> prompt = fakeActivity();
        FakeActivity activity = prompt.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, overlay(R.id.screen_shot_float).getVisibility());
        // The permission is granted in the shadow before the result is delivered, so later checks
        // see it. The positive consent answer then lets the countdown begin.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(34595, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        answer(prompt, true);

        // setting_countdown 1 counts 3 s down before the capture starts.
        idle();
        assertNotNull(window(CountdownView.class));
        // After 2 s of the 3 s countdown, capture must not have begun. beforeStart is taken just
        // before the last second, so recorded below is an upper bound on the time actually
        // captured.
        advance(2000);
        assertFalse(rec.isRecording());
        long beforeStart = System.currentTimeMillis();
        advance(1000);
        assertNull(window(CountdownView.class));
        // Recording state is polled for up to 5 s instead of being asserted at once.
        waitUntil("recording", 5000, rec::isRecording);
        assertTrue(events.contains("RECORD_STARTED"));
        assertEquals(app.getString(R.string.notification_recording), notificationText(rec));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // While recording, the menu float hides its icon and shows its text view. Stopping
        // restores the icon, which is checked further down.
        assertEquals(View.GONE, menu.findViewById(R.id.img_icon).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.text).getVisibility());

        // The real sleep lets encoded media build up, and the looper advance delivers the periodic
        // "tick" event.
        Thread.sleep(700);
        advance(1000);
        assertTrue(events.contains("tick"));
        send("RecService.CMD_PAUSE_RECORD");
        idle();
        assertEquals(app.getString(R.string.notification_paused), notificationText(rec));
        // The selected state of img_toggle follows pause: it is set while paused and cleared on
        // resume.
        assertTrue(menu.findViewById(R.id.img_toggle).isSelected());
        Thread.sleep(500);
        send("RecService.CMD_RESUME_RECORD");
        idle();
        assertEquals(app.getString(R.string.notification_recording), notificationText(rec));
        assertFalse(menu.findViewById(R.id.img_toggle).isSelected());
        Thread.sleep(500);
        send("RecService.CMD_STOP_RECORD");
        // recorded is measured right after the stop command, so it covers the last countdown
        // second plus all recorded and paused time.
        long recorded = System.currentTimeMillis() - beforeStart;
        waitUntil("stopped", 5000, () -> events.contains("RECORD_STOPPED"));

        // The first add-recorder broadcast carries the output path, which must be in the app
        // directory and end in "_toprecorder.mp4".
        File file = new File(broadcasts("record.receiver.BROADCAST_ADD_RECORDER").get(0));
        assertEquals(new File(StorageUtils.getAppDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith("_toprecorder.mp4"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The audio sample shows that the microphone track, enabled once permission was granted,
        // was written.
        assertTrue(contains(bytes, AUDIO));
        // The video track starts with a key frame.
        assertEquals(indexOf(bytes, (byte) 0, (byte) 0, (byte) 0, (byte) 1), indexOf(bytes, VIDEO));
        assertFalse(rec.isRecording());
        assertEquals(app.getString(R.string.notification_idle), notificationText(rec));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.img_icon).getVisibility());
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());

        // Looks up the new file's MediaStore row by its path to read the duration that was stored.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DURATION}, MediaStore.Video.Media.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            // The duration must be at least 1200 ms, the 700 ms and 500 ms sleeps spent recording,
            // and at most recorded minus the 500 ms pause. Example: with recorded = 3600, any
            // value from 1200 to 3100 passes.
            long duration = cursor.getLong(0);
            // Paused time is left out.
            assertTrue("duration " + duration, duration >= 1200 && duration <= recorded - 500);
        }
        // After stopping, the service opens the result screen with the same file path.
        Intent result = started(DialogRecordResultActivity.class);
        assertEquals(file.getPath(), result.getStringExtra("path"));
    }

    @Test
    public void countdownWhoseWindowIsRefusedStillFinishes() {
        // Every call on this WindowManager throws BadTokenException, and the ContextWrapper hands
        // it only to window-service lookups. This checks that the countdown still reaches its
        // listener when its window cannot be added. show(3) is followed by a 4000 ms advance.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("permission denied for window type");
                });
        CountdownView countdown = new CountdownView(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        });
        countdown.setListener(() -> events.add("finished"));
        countdown.show(3);
        advance(4000);
        assertTrue(events.contains("finished"));
    }

    @Test
    public void audioOffRecordsVideoOnlyUntilTheScreenGoesOff() throws Exception {
        // With audio off and no countdown, capture starts right after consent.
        SettingsStore.INSTANCE.putBoolean("setting_record_audio", false);
        SettingsStore.INSTANCE.putInt("setting_countdown", 0);
        RecService rec = startService();
        send("RecService.CMD_START_RECORD");
        answer(fakeActivity(), true);
        waitUntil("recording", 5000, rec::isRecording);
        // A second start while already recording opens no new consent prompt.
        send("RecService.CMD_START_RECORD");
        assertNull(started(FakeActivity.class));
        Thread.sleep(1000);
        // Turning the screen off stops the recording unless the user chose to keep it going.
        SettingsStore.INSTANCE.putBoolean("setting_keep_record_when_screen_off", true);
        // With the keep setting on, a screen-off broadcast leaves the recording running. Once the
        // setting is off, the next broadcast stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(rec.isRecording());
        SettingsStore.INSTANCE.putBoolean("setting_keep_record_when_screen_off", false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitUntil("stopped", 5000, () -> events.contains("RECORD_STOPPED"));
        byte[] bytes = Files.readAllBytes(new File(broadcasts("record.receiver.BROADCAST_ADD_RECORDER").get(0)).toPath());
        // The file holds the video sample but no audio sample.
        assertTrue(contains(bytes, VIDEO));
        assertFalse(contains(bytes, AUDIO));
    }

    @Test
    public void refusedConsentLeavesNoFileAndShowsTheFloatsAgain() {
        RecService rec = startService();
        send("RecService.CMD_START_RECORD");
        ActivityController<FakeActivity> prompt = fakeActivity();
        // Starting hides the screenshot float until the consent prompt is answered. A refusal
        // brings it back.
        assertEquals(View.GONE, overlay(R.id.screen_shot_float).getVisibility());
        answer(prompt, false);
        idle();
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());
        assertFalse(rec.isRecording());
        // An empty app directory and no add-recorder broadcast mean no file, not even a partial
        // one, was kept.
        assertArrayEquals(new String[0], new File(StorageUtils.getAppDirectory()).list());
        assertTrue(broadcasts("record.receiver.BROADCAST_ADD_RECORDER").isEmpty());
        // The recorder is not left "starting": the next command asks again.
        send("RecService.CMD_START_RECORD");
        assertNotNull(fakeActivity());
    }

    @Test
    public void refusedAudioPermissionAndTheSettingsPromptLeaveTheRecorderReady() {
        // RECORD_AUDIO stays denied for the whole test, so both start attempts go through the
        // permission path.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startService();
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        send("RecService.CMD_START_RECORD");
        FakeActivity activity = fakeActivity().get();
        // A denied result finishes the prompt activity and shows the float again.
        activity.onRequestPermissionsResult(34595, audio, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());

        // Asked before and no rationale to show: the app's settings are offered instead.
        send("RecService.CMD_START_RECORD");
        activity = fakeActivity().get();
        // On the second attempt no permission request is made. An AlertDialog that offers the
        // app's settings is shown instead.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Declining that dialog also finishes the activity. The next start still opens a prompt,
        // so the recorder was left ready.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, overlay(R.id.screen_shot_float).getVisibility());
        send("RecService.CMD_START_RECORD");
        assertNotNull(started(FakeActivity.class));
    }

    @Test
    public void resultScreenPlaysSharesAndDeletes() throws Exception {
        // Registers one ACTION_SEND target for video, which becomes the first entry in the share
        // list.
        addSendTarget("video/*", "org.videos", "Videos");
        File file = new File(StorageUtils.getVideoFilePath());
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        Dialog dialog = resultScreen(file);
        ViewGroup apps = dialog.findViewById(R.id.application_list);
        // Tapping the first entry starts ACTION_SEND aimed at that target, with the file attached
        // as EXTRA_STREAM.
        apps.getChildAt(0).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.videos.Send", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        dialog.findViewById(R.id.share_edit).performClick();
        // The edit button only shows a toast.
        assertEquals("In the development progress", lastToast());

        // Play opens PlayerActivity2 with the path and dismisses the dialog, which is why a fresh
        // result screen is opened below.
        dialog.findViewById(R.id.share_play).performClick();
        Intent play = started(PlayerActivity2.class);
        assertEquals(file.getPath(), play.getStringExtra("path"));
        assertFalse(dialog.isShowing());

        dialog = resultScreen(file);
        // Delete asks for confirmation first: the file stays until the overlay's positive button
        // is clicked. Deletion is then polled, and the remove broadcast carries the path.
        dialog.findViewById(R.id.share_delete).performClick();
        assertTrue(file.exists());
        overlay(R.id.rec_dialog_positive).performClick();
        waitUntil("deleted", 5000, () -> !file.exists());
        assertEquals(file.getPath(), broadcasts("record.receiver.BROADCAST_REMOVE_RECORDER").get(0));
        assertFalse(dialog.isShowing());
    }

    /** The result screen as RecService opens it for the file. */
    private Dialog resultScreen(File file) {
        // show only starts an intent. The activity is built from that captured intent, and setup()
        // runs it to the point where it shows the dialog.
        DialogRecordResultActivity.show(app, file.getPath());
        Robolectric.buildActivity(DialogRecordResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}

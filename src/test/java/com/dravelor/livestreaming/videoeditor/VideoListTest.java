/*
 * Drives the home screen's video page and both player screens against small MP4 files written into
 * the app's save folder. Each test creates its files with `video`, which also registers them with
 * MediaStore and the metadata shadow. `showList` then opens the home screen. `names` and `row` lay
 * out the whole RecyclerView so every row can be read or clicked. Steps that start work off the
 * main thread are followed by `idle` or `waitUntil` before anything is asserted.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.activities.PlayerActivity;
import com.dravelor.livestreaming.videoeditor.activities.PlayerActivity2;
import com.dravelor.livestreaming.videoeditor.fragment.video.adapter.VideoAdapter;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.ui.player.RecVideoView;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: the video page (home page 0) and both players, on MP4 files made here. */
public class VideoListTest extends AppTest {
    /**
     * Seconds in a day, matching the seconds unit of `video`'s ageSec argument.
     */
    private static final long DAY = 86400;
    private String dir;
    private MainActivity home;
    private RecyclerView list;

    @Before
    public void folder() {
        // Every helper resolves file names against this folder, so it is read fresh before each
        // test.
        dir = StorageUtils.getAppDirectory();
    }

    /** A playable MP4 (a file-type box and a movie header) of about kb KB in the save folder. */
    private static byte[] mp4(int kb) {
        // The movie-header box is exactly 108 bytes, the size written in its first int. After its
        // 4-byte type come three zero ints, then a timescale of 1000 units and a duration of 1000
        // units.
        ByteBuffer mvhd = ByteBuffer.allocate(108).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(1000).putInt(0x10000).putShort((short) 0x100);
        mvhd.position(48);
        mvhd.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        mvhd.position(104);
        mvhd.putInt(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file-type box is 24 bytes: size, type, minor version and one compatible brand.
        out.writeBytes(ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes()).putInt(0).put("isommp41".getBytes()).array());
        // The moov header declares 116 bytes, its own 8-byte header plus the 108-byte mvhd that
        // follows.
        out.writeBytes(ByteBuffer.allocate(8).putInt(116).put("moov".getBytes()).array());
        out.writeBytes(mvhd.array());
        // The free box pads the file to exactly kb KB and is never smaller than its own 8-byte
        // header. For kb = 1: 1024 - 140 = 884 bytes, so the file is 1024 bytes. For kb = 2048 it
        // is 2,097,152 bytes, which the list shows as "2.00 MB".
        int free = Math.max(kb * 1024 - out.size(), 8);
        out.writeBytes(ByteBuffer.allocate(free).putInt(free).put("free".getBytes()).array());
        return out.toByteArray();
    }

    /** An MP4 in the save folder, ageSec old, registered in MediaStore, durationMs long to the metadata reader. */
    private String video(String name, int kb, long ageSec, long durationMs) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), mp4(kb));
        // The age is kept in seconds, because MediaStore's date_added column is in seconds.
        // `setLastModified` takes milliseconds, hence the `* 1000` on the next line.
        long time = System.currentTimeMillis() / 1000 - ageSec;
        assertTrue(file.setLastModified(time * 1000));
        // Duration lookups on this path return durationMs, independent of the mp4 bytes.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", "video/mp4");
        values.put("date_added", time);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /** The home screen as the app opens it (bound to RecService), its video page loaded. */
    private void showList() {
        // The home screen is bound to RecService before it is built, as it is when the app opens.
        bindRecService();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = home.findViewById(R.id.video_recycler_view);
        // The adapter is set only once loading ends, so its presence marks the page as loaded.
        waitUntil("video list", 5000, () -> list.getAdapter() != null);
        idle();
    }

    /** The names the rows show, top to bottom (every row laid out). */
    private List<String> names() {
        // A RecyclerView creates children only for the visible area, so a 20000-pixel tall exact
        // size lays out every row at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.video_name);
            // Rows without a video_name view, such as the sort header at the top, are skipped.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // Called for its layout side effect, so that every row exists as a child before the
        // search.
        names();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.video_name);
            if (view != null && name.equals(view.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** Confirms the delete dialog the activity shows. */
    private static void confirmDelete(Activity activity) {
        // The delete confirmation is the shown FileDeleteDialog. Its positive button performs the
        // delete.
        FileDeleteDialog dialog = window(FileDeleteDialog.class);
        assertNotNull("delete dialog", dialog);
        dialog.findViewById(R.id.rec_dialog_positive).performClick();
        idle();
    }

    private String mediaPath(String path) {
        // Returns the _data of the MediaStore video row for path, or null when no row matches.
        // Used to check that renames and deletes also update MediaStore.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_data=?", new String[]{path}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void listsVideosNewestFirstAndFollowsBroadcasts() throws Exception {
        video("old.mp4", 2048, 7200, 65_000);
        video("new.mp4", 1024, 60, 3_000);
        // An empty file with no MediaStore row and no metadata, which the list must not show.
        new File(dir, "unknown.mp4").createNewFile();
        showList();

        // Newest first: new.mp4 is 60 s old and old.mp4 is 7200 s old.
        assertEquals(Arrays.asList("new.mp4", "old.mp4"), names());
        View old = row("old.mp4");
        // 2048 KB is reported as "2.00 MB", and 65,000 ms is reported as "01:05" (1 min 5 s).
        assertEquals("2.00 MB", ((TextView) old.findViewById(R.id.video_datetime)).getText().toString());
        assertEquals("01:05", ((TextView) old.findViewById(R.id.video_duration)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.video_empty_view).getVisibility());
        DecimalFormat gb = new DecimalFormat("0.00");
        String storage = ((TextView) home.findViewById(R.id.video_storage_info)).getText().toString();
        // Total space is bytes / 2^30, formatted to two decimals. Free space is only matched as a
        // pattern, because it can change while the test runs.
        assertTrue(storage, storage.matches("Free \\d+\\.\\d\\d GB / Total "
                + gb.format(new File(dir).getTotalSpace() / 1073741824.0) + " GB"));

        String added = video("added.mp4", 1, 0, 1_000);
        // The add broadcast carries the new file's path. At age 0 the new row sorts to the top.
        app.sendBroadcast(new Intent("record.receiver.BROADCAST_ADD_RECORDER").putExtra("path", added));
        waitUntil("the added row", 5000, () -> names().size() == 3);
        assertEquals(Arrays.asList("added.mp4", "new.mp4", "old.mp4"), names());
        // The remove broadcast drops the row for that path from the list.
        app.sendBroadcast(new Intent("record.receiver.BROADCAST_REMOVE_RECORDER").putExtra("path", added));
        idle();
        assertEquals(Arrays.asList("new.mp4", "old.mp4"), names());
    }

    @Test
    public void emptyFolderShowsTheEmptyView() {
        showList();
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_empty_view).getVisibility());
        assertEquals(Arrays.asList(), names());
    }

    @Test
    public void sortPopupReordersByEachOrder() throws Exception {
        // b is 30 days old: older than a 32-bit millisecond difference can hold.
        video("a.mp4", 1, 200, 1000);
        video("b.mp4", 3, 30 * DAY, 1000);
        video("c.mp4", 2, 100, 1000);
        showList();
        // The expected names for each sort index, from ages a = 200 s, b = 30 days, c = 100 s and
        // sizes a = 1 KB, b = 3 KB, c = 2 KB. For example, index 0 (newest first) gives c, a, b,
        // and index 4 (largest first) gives b, c, a.
        String[][] orders = {{"c", "a", "b"}, {"b", "a", "c"}, {"c", "b", "a"}, {"a", "b", "c"}, {"b", "c", "a"},
                {"a", "c", "b"}};
        int[] labels = {R.string.sort_date_desc, R.string.sort_date_asc, R.string.sort_name_desc,
                R.string.sort_name_asc, R.string.sort_size_desc, R.string.sort_size_asc};
        // In this order the first video changes on every step (a, c, b, c, b, a), starting from c,
        // which is first in the list's newest-first order. So each wait below cannot pass on the
        // previous order.
        for (int order : new int[]{3, 0, 1, 2, 4, 5}) {
            names();
            // Child 0 is the header row. Its selection-count view opens the sort popup.
            click(list.getChildAt(0), R.id.album_picker_selection_count);
            ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            assertEquals(6, menu.getAdapter().getCount());
            // Selecting menu item `order` applies sort `order`; the labels array below pairs each
            // index with its header text.
            menu.performItemClick(null, order, order);
            List<String> expected = new ArrayList<>();
            for (String name : orders[order]) expected.add(name + ".mp4");
            VideoAdapter adapter = (VideoAdapter) list.getAdapter();
            // Adapter item 0 is the header, so item 1 is the first video. The sort may finish
            // asynchronously, hence the wait.
            waitUntil("order " + order, 5000, () -> expected.get(0).equals(adapter.getItem(1).getName()));
            assertEquals(expected, names());
            assertEquals(app.getString(labels[order]),
                    ((TextView) list.getChildAt(0).findViewById(R.id.tv_head)).getText().toString());
        }
    }

    @Test
    public void rowOpensThePlayerWhichPlaysAndDeletes() throws Exception {
        String path = video("clip.mp4", 4, 60, 1000);
        showList();
        // Tapping a row's content area starts PlayerActivity2 with the file path in the "path"
        // extra.
        click(row("clip.mp4"), R.id.content_layout);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity2.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("path"));

        PlayerActivity2 player = Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        Player exo = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // Ready or ended means the file was read. Finishing means it was rejected, which the next
        // assertion rules out.
        waitUntil("the file to be read", 5000, () -> exo.getPlaybackState() == Player.STATE_READY
                || exo.getPlaybackState() == Player.STATE_ENDED || player.isFinishing());
        assertFalse(player.isFinishing());

        click(player, R.id.delete_button);
        confirmDelete(player);
        // The player finishes as soon as the delete is confirmed. The file itself disappears
        // later, so the test waits for it.
        assertTrue(player.isFinishing());
        waitUntil("the file deleted", 5000, () -> !new File(path).exists());
        idle();
        // The home screen is still alive and must drop the deleted row as well.
        assertEquals(Arrays.asList(), names());

        Intent missing = new Intent(app, PlayerActivity2.class).putExtra("path", dir + "/missing.mp4");
        PlayerActivity2 failed = Robolectric.buildActivity(PlayerActivity2.class, missing).setup().get();
        // The player retries the read a few times, seconds apart, before it reports the error.
        waitUntil("the player to give up", 10000, () -> {
            // Each poll moves the clock on by 500 ms, so the player's spaced-out retries run
            // within the 10 s wait.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return failed.isFinishing();
        });
        assertEquals(app.getString(R.string.unsupported_file), lastToast());
    }

    @Test
    public void videoViewPlayerPlaysPausesAndSeeks() throws Exception {
        String path = video("clip.mp4", 4, 60, 10_000);
        // Registers a 10,000 ms duration for this path, so the platform MediaPlayer shadow can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity.startPlayer(caller, path);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        RecVideoView video = player.findViewById(R.id.video_view);
        assertEquals(path, shadowOf(video).getVideoPath());
        // The platform's player reports the file prepared.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(path);
        media.prepare();
        // The VideoView shadow does not prepare anything on its own, so the test hands the
        // prepared player to the view's listener.
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        idle();
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        // Playback starts on prepare, and the button shows the pause icon.
        assertTrue(video.isPlaying());
        ImageView play = player.findViewById(R.id.play_btn);
        assertEquals(R.drawable.ic_player_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        click(player, R.id.play_btn);
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_player_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(player, R.id.play_btn);
        assertTrue(video.isPlaying());

        // The seek bar is the second child of the media control bar. Its maximum equals the 10,000
        // ms duration.
        SeekBar seek = (SeekBar) ((android.view.ViewGroup) player.findViewById(R.id.media_control)).getChildAt(1);
        assertEquals(10_000, seek.getMax());
        // x lies 75 % of the way along the track between the paddings, so the expected position is
        // 0.75 × 10,000 = 7,500 ms, within 100 ms.
        float x = seek.getPaddingLeft() + 0.75f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        assertEquals(7500, video.getCurrentPosition(), 100);
    }

    @Test
    public void renameChangesFileMediaStoreRowAndRow() throws Exception {
        String listed = video("first.mp4", 1, 120, 1000);
        showList();
        // Added after the list opened, so the rename acts on a row that came from the broadcast.
        String added = video("second.mp4", 1, 60, 1000);
        app.sendBroadcast(new Intent("record.receiver.BROADCAST_ADD_RECORDER").putExtra("path", added));
        waitUntil("the added row", 5000, () -> names().size() == 2);

        click(row("second.mp4"), R.id.button_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_ddi_input);
        assertEquals("second.mp4", input.getText().toString());
        input.setText("");
        // An empty name disables the confirm button.
        assertFalse(dialog.findViewById(R.id.rec_dialog_positive).isEnabled());
        input.setText("holiday.mp4");
        dialog.findViewById(R.id.rec_dialog_positive).performClick();
        idle();

        assertFalse(new File(added).exists());
        assertTrue(new File(dir, "holiday.mp4").exists());
        // The MediaStore row now holds the new path, the old path has no row, and the other file's
        // row is unchanged.
        assertEquals(dir + "/holiday.mp4", mediaPath(dir + "/holiday.mp4"));
        assertEquals(null, mediaPath(added));
        assertEquals(listed, mediaPath(listed));
        // holiday.mp4 keeps second.mp4's age (60 s), so it still sorts before first.mp4 (120 s).
        assertEquals(Arrays.asList("holiday.mp4", "first.mp4"), names());
    }

    @Test
    public void deletesOneThenSelectedRows() throws Exception {
        String one = video("one.mp4", 1, 300, 1000);
        String two = video("two.mp4", 1, 200, 1000);
        String three = video("three.mp4", 1, 100, 1000);
        showList();

        click(row("two.mp4"), R.id.button_delete);
        confirmDelete(home);
        waitUntil("two.mp4 deleted", 5000, () -> !new File(two).exists());
        assertEquals(Arrays.asList("three.mp4", "one.mp4"), names());
        assertEquals(null, mediaPath(two));

        // A long press enters selection mode with that row selected, and shows the action bar with
        // a count.
        row("one.mp4").findViewById(R.id.content_layout).performLongClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_action_layout).getVisibility());
        assertEquals("1 selected", ((TextView) home.findViewById(R.id.video_select_count)).getText().toString());
        // Select-all covers both remaining rows.
        click(home, R.id.video_btn_select_all);
        assertEquals("2 selected", ((TextView) home.findViewById(R.id.video_select_count)).getText().toString());
        click(home, R.id.video_btn_delete);
        confirmDelete(home);
        waitUntil("the selection deleted", 5000, () -> !new File(one).exists() && !new File(three).exists());
        assertEquals(Arrays.asList(), names());
        assertEquals(null, mediaPath(one));
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_empty_view).getVisibility());
        // With no rows left, the empty view shows and the storage line stays visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_storage_info).getVisibility());
    }

    @Test
    public void shareOpensThePanelForTheVideo() throws Exception {
        addSendTarget("video/*", "com.whatsapp", "WhatsApp");
        String path = video("clip.mp4", 1, 60, 1000);
        showList();

        // The row's button_edit opens the MediaPickerDialog share panel.
        click(row("clip.mp4"), R.id.button_edit);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof MediaPickerDialog);
        RecyclerView targets = panel.findViewById(R.id.item_list);
        // The panel's list is laid out by hand so its first target exists as a child.
        targets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        targets.layout(0, 0, 1080, 2000);
        targets.getChildAt(0).findViewById(R.id.item_container).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getComponent().getPackageName());
        // The send intent goes to the chosen package, with the file's content URI from FileUtils
        // as the stream.
        assertEquals(FileUtils.getUriForFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

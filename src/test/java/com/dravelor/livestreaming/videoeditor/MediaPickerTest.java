/*
 * Tests the media picker as a caller starts it, and the tools page buttons that launch it. media
 * writes a small JPEG file under the save location and registers it in a MediaStore collection
 * with a chosen age. openPicker starts the picker from a host activity with request code 7 and
 * waits until the grid has loaded. The helpers lay out the whole grid to read tile names, tap
 * tiles to read their selection numbers and pick albums from the popup list. result checks that
 * the picker finished with RESULT_OK and returns the chosen paths.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.activities.MediaPickerActivity;
import com.dravelor.livestreaming.videoeditor.main.ToolFragment;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 11: the media picker as its callers open it, and the tools page that opens it. */
public class MediaPickerTest extends AppTest {
    /**
     * Set by openPicker; every helper below reads this activity and its grid.
     */
    private MediaPickerActivity picker;
    private RecyclerView grid;

    /** A media file in folder (under the save location), ageSec old, registered in the collection. */
    private String media(Uri collection, String folder, String name, String mime, long ageSec) throws Exception {
        File file = new File(StorageUtils.getSaveLocation() + "/" + folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", mime);
        // MediaStore's date_added is in seconds, so a larger ageSec makes the file older and sorts
        // it later in the newest-first grid.
        values.put("date_added", System.currentTimeMillis() / 1000 - ageSec);
        // 61,000 ms is shown on the tile as "01:01".
        values.put("duration", 61_000);
        app.getContentResolver().insert(collection, values);
        return file.getPath();
    }

    /** Opens the picker the way a caller does and waits for its media. */
    private void openPicker(int mode, int max, String doneText) {
        // The picker is launched through its static entry from a real activity, so the started
        // intent is the one callers send.
        Activity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaPickerActivity.picker(caller, mode, max, null, doneText, 7);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);
        // Builds the picker from the intent the caller's shadow recorded, since Robolectric does
        // not start it.
        picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().get();
        grid = picker.findViewById(R.id.listView);
        // The media loads asynchronously, so the grid stays empty until the query is done.
        waitUntil("the media to load", 5000, () -> grid.getAdapter().getItemCount() > 0);
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    /** The grid's tiles, every one laid out. */
    private List<View> tiles() {
        // A 20,000 px tall measure makes the RecyclerView lay out every tile instead of only those
        // in a screen's height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) tiles.add(grid.getChildAt(i));
        return tiles;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View tile : tiles()) names.add(((TextView) tile.findViewById(R.id.name)).getText().toString());
        return names;
    }

    private View tile(String name) {
        for (View tile : tiles()) {
            if (name.equals(((TextView) tile.findViewById(R.id.name)).getText().toString())) return tile;
        }
        throw new AssertionError("no tile " + name);
    }

    private String tap(String name) {
        View tile = tile(name);
        tile.findViewById(R.id.item_container).performClick();
        idle();
        // indexTv holds the tile's place in the selection order, or "" when the tile is not
        // selected.
        return ((TextView) tile.findViewById(R.id.indexTv)).getText().toString();
    }

    /** Opens the album list; chooses the album of that name if given. Returns "name count" per album. */
    private List<String> albums(String choose) {
        picker.findViewById(R.id.headView).performClick();
        idle();
        // The album list is a ListView shown in the popup window the head view opened.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        ListAdapter adapter = list.getAdapter();
        List<String> albums = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no recycled view inflates a fresh row for every position, including
            // rows the popup has not laid out.
            View row = adapter.getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.album_name)).getText().toString();
            albums.add(name + " " + ((TextView) row.findViewById(R.id.count)).getText());
            // Clicking the matching row switches the grid to that album; the loop keeps going so
            // every album is still collected.
            if (name.equals(choose)) list.performItemClick(row, i, i);
        }
        idle();
        return albums;
    }

    @SuppressWarnings("unchecked")
    private List<String> result() {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringArrayListExtra(MediaPickerActivity.SELECTED_MEDIAS);
    }

    @Test
    public void picksOneVideo() throws Exception {
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String trip = media(videos, "Movies/trip", "beach.mp4", "video/mp4", 300);
        // Newer than beach.mp4, so it sorts first under All videos.
        media(videos, "TOPRecorder", "rec.mp4", "video/mp4", 100);
        // A video/3gpp file: the test expects the picker to leave it out of both the grid and the
        // album counts.
        media(videos, "Movies/trip", "old.3gp", "video/3gpp", 50);
        // An image, so video mode must not list it.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM", "photo.jpg", "image/jpeg", 10);
        openPicker(MediaPickerActivity.VIDEO_PICKER_MODE, 1, null);

        assertEquals("All videos", text(R.id.directoryTitleText));
        assertEquals(Arrays.asList("rec.mp4", "beach.mp4"), names());
        assertEquals("01:01", ((TextView) tile("rec.mp4").findViewById(R.id.duration)).getText().toString());
        // Albums are named by the last folder of the path, so "Movies/trip" becomes "trip".
        assertEquals(Arrays.asList("All videos 2 videos", "TOPRecorder 1 videos", "trip 1 videos"), albums("trip"));
        assertEquals("trip", text(R.id.directoryTitleText));
        assertEquals(Arrays.asList("beach.mp4"), names());

        // With a maximum of one, a single tap finishes the picker with that file.
        tap("beach.mp4");
        assertEquals(Arrays.asList(trip), result());
    }

    @Test
    public void picksThreeImagesAtMost() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String one = media(images, "DCIM/Camera", "one.jpg", "image/jpeg", 40);
        String two = media(images, "DCIM/Camera", "two.jpg", "image/jpeg", 30);
        String three = media(images, "DCIM/Camera", "three.jpg", "image/jpeg", 20);
        media(images, "DCIM/Camera", "four.jpg", "image/jpeg", 10);
        media(images, "Pictures/Screenshots", "shot.png", "image/png", 5);
        // The done text is a format string that takes the selected count and the maximum.
        openPicker(MediaPickerActivity.IMAGE_PICKER_MODE, 3, "Done %1$d/%2$d");

        assertEquals(Arrays.asList("shot.png", "four.jpg", "three.jpg", "two.jpg", "one.jpg"), names());
        assertEquals(Arrays.asList("All pictures 5 items", "Screenshots 1 items", "Camera 4 items"),
                albums("Screenshots"));
        assertEquals(Arrays.asList("shot.png"), names());
        albums("All pictures");
        assertEquals(5, names().size());

        // Numbers follow the tap order, not the grid order.
        assertEquals("1", tap("two.jpg"));
        assertEquals("2", tap("one.jpg"));
        assertEquals("3", tap("three.jpg"));
        assertEquals("Done 3/3", text(R.id.doneBtn));
        // A fourth pick over the maximum of three stays unselected and shows a toast.
        assertEquals("", tap("four.jpg"));
        assertEquals("You can select at most 3 items", lastToast());
        // Tapping a selected tile deselects it, and selecting it again puts it at the end, as
        // number 3.
        assertEquals("", tap("one.jpg"));
        assertEquals("3", tap("one.jpg"));

        picker.findViewById(R.id.doneBtn).performClick();
        // The result follows the final selection order: two, three, then the reselected one.
        assertEquals(Arrays.asList(two, three, one), result());
    }

    @Test
    public void toolsPageOpensThePickerForVideoAndPicture() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ToolFragment()).commitNow();

        host.findViewById(R.id.editor_fragment_edit_video).performClick();
        ShadowActivity.IntentForResult video = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(MediaPickerActivity.VIDEO_PICKER_MODE, video.intent.getIntExtra(MediaPickerActivity.EXTRA_MODE, 0));
        // The video button asks for one item at most.
        assertEquals(1, video.intent.getIntExtra(MediaPickerActivity.EXTRA_MAX_SELECTED_ITEM, 0));

        host.findViewById(R.id.editor_fragment_edit_picture).performClick();
        ShadowActivity.IntentForResult picture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picture.intent.getComponent().getClassName());
        assertEquals(MediaPickerActivity.IMAGE_PICKER_MODE, picture.intent.getIntExtra(MediaPickerActivity.EXTRA_MODE, 0));
    }
}

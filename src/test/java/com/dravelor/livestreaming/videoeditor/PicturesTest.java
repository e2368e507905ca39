/*
 * Tests, under Robolectric with native graphics, the picture grid on the home screen, the picture
 * preview, the picture editor and stitching, all on gradient JPEGs written into the screenshot
 * folder. The tests drive the UI with view helpers: a fixed 320x2400 layout, taps followed by an
 * idle frame, three-event touch drags, and readers for grid rows, badges, headers and dialog text.
 * showPictures must run before row, header, badge, listed or openFilter, because they use the home
 * and grid fields it sets. Checks on started activities pop intents from the shadow queue, so each
 * test reads them in the order the app sends them.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.activities.EditPictureActivity;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.activities.PicturePreviewActivity;
import com.dravelor.livestreaming.videoeditor.activities.StitchActivity;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;
import com.dravelor.livestreaming.videoeditor.ui.editor.EditPicturePreview;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picture page (home page 1), the preview, the editor and stitching, on JPEGs made here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTest {
    /**
     * Home activity built by showPictures; every grid helper reads it or the grid below, so both
     * stay null in tests that never call showPictures.
     */
    private MainActivity home;
    /**
     * Recycler view of the picture page; adapter position 0 is the header row holding the filter
     * label, and picture tiles start at position 1.
     */
    private RecyclerView grid;

    /** A 200x400 gradient JPEG in the screenshot folder, last modified at the given second. */
    private static String jpeg(String name, long seconds) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 200; x++) {
                // Red follows x (0 to 199), green maps y 0..399 onto 0..254 through y * 255 / 400,
                // and blue stays 80, so neighbouring pixels almost always differ and the brush and
                // mosaic checks can see a change.
                bitmap.setPixel(x, y, Color.rgb(x, y * 255 / 400, 80));
            }
        }
        File file = new File(StorageUtils.getScreenshotDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // setLastModified takes milliseconds, so 1_000_000 seconds becomes 1_000_000_000 ms; the
        // grid sorts newest first on these times, and the assert fails the test if the file system
        // refuses the time.
        assertTrue(file.setLastModified(seconds * 1000));
        return file.getPath();
    }

    private static void layout(View root) {
        // An exact 320x2400 measure leaves room for every row of these small lists to be bound,
        // which findViewHolderForAdapterPosition needs before it can return a holder for a
        // position.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 2400);
        idle();
    }

    /** A tap, then the frame after it (ButterKnife's click listeners take one tap per frame). */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and the meta state is 0; the coordinates
        // are used as given, which makes them local to the view the event is dispatched to.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled into MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // The stroke is one down, a single move straight to the end point, and an up there; in a
        // zero-length drag such as the mosaic case, all three events fall on the same point.
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The home screen as the app opens it, on its picture page, once the grid has loaded. */
    private void showPictures() {
        bindRecService();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecViewPager) home.findViewById(R.id.recViewPager)).setCurrentItem(1);
        View page = home.findViewById(R.id.load_layout);
        // A hidden load_layout marks the end of loading; the wait gives up after 5000 ms.
        waitUntil("the pictures to load", 5000, () -> page.getVisibility() == View.GONE);
        // The lookup starts from load_layout's parent, so it finds the recycler view of this page
        // rather than the first view in the activity with the same id.
        grid = (RecyclerView) ((View) page.getParent()).findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        // Lays the grid out first, because a holder that has not been bound would be null and the
        // next call would throw.
        layout(grid);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View in(RecyclerView list, int position, int id) {
        // Does no layout of its own, so the caller must lay the list out before asking for a
        // position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The one picture in the screenshot folder whose name ends so. */
    private static File saved(String ending) {
        // Filters by name ending; the assert fails unless exactly one file matches, so two saves
        // in one test would break it.
        File[] files = new File(StorageUtils.getScreenshotDirectory()).listFiles((dir, name) -> name.endsWith(ending));
        assertEquals(1, files.length);
        return files[0];
    }

    private static int[] size(File picture) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which give the saved picture's size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    private String header() {
        // The header shows the active filter and its count, for example "All (3)".
        return ((TextView) row(0).findViewById(R.id.sort_text)).getText().toString();
    }

    private String stitchLabel() {
        return ((TextView) home.findViewById(R.id.stitch_btn_text_view)).getText().toString();
    }

    private String badge(int position) {
        // select_view holds the tile's selection number, or "" when the tile is not selected.
        return ((TextView) row(position).findViewById(R.id.select_view)).getText().toString();
    }

    /** Taps a tile's picture: the preview gets the shown paths in grid order. */
    private Intent openTile(int position) {
        click(row(position).findViewById(R.id.image_layout));
        // Pops the start intent from the queue, so each tap can be read only once.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<String> listed() {
        // Tile 1 is the newest shown picture; the preview gets the whole list under the current
        // filter, so the list also shows what the filter keeps and in what order.
        return openTile(1).getStringArrayListExtra(PicturePreviewActivity.FILE_PATH_LIST);
    }

    /** The next screen started is the preview of that one picture. */
    private void assertPreviewOf(String path) {
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(Arrays.asList(path), shown.getStringArrayListExtra(PicturePreviewActivity.FILE_PATH_LIST));
    }

    private ListView openFilter() {
        // The select_layout in the header row opens the filter popup; its content view is the
        // ListView of filters.
        click(row(0).findViewById(R.id.select_layout));
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static String filterRow(ListView filters, int position) {
        // Builds the row straight from the adapter with no recycled view, so the popup needs no
        // layout to be read.
        View row = filters.getAdapter().getView(position, null, filters);
        return ((TextView) row.findViewById(R.id.sort_text)).getText().toString();
    }

    private FileDeleteDialog deleteDialog() {
        // Returns the first FileDeleteDialog among the windows that is showing its popup; dialogs
        // that are attached but closed are skipped.
        for (View view : windows()) {
            if (view instanceof FileDeleteDialog && ((FileDeleteDialog) view).isPopupShowing()) {
                return (FileDeleteDialog) view;
            }
        }
        throw new AssertionError("no delete dialog");
    }

    private static String dialogText(View root) {
        // A TextView adds its own text and a newline, and its children are not visited; other
        // leaves add nothing.
        if (root instanceof TextView) {
            return ((TextView) root).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // Visits children depth first in child order, so a group holding "Path: x" and "Size: y"
        // yields "Path: x\nSize: y\n".
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                text.append(dialogText(((ViewGroup) root).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void gridListsNewestFirstFiltersAndFollowsBroadcasts() throws Exception {
        // Names with "_scr_" count as Original and "_edited_" as Edited, giving Original (2) for a
        // and c and Edited (1) for b; seconds 1e6 < 2e6 < 3e6 give the order c, b, a.
        String a = jpeg("a_scr_toprecorder.jpg", 1_000_000);
        String b = jpeg("b_edited_toprecorder.jpg", 2_000_000);
        String c = jpeg("c_scr_toprecorder.jpg", 3_000_000);
        showPictures();
        assertEquals("All (3)", header());
        assertEquals(Arrays.asList(c, b, a), listed());

        ListView filters = openFilter();
        assertEquals(Arrays.asList("All (3)", "Original (2)", "Edited (1)"),
                Arrays.asList(filterRow(filters, 0), filterRow(filters, 1), filterRow(filters, 2)));
        // Position 2 with id 2 is the "Edited" row.
        filters.performItemClick(null, 2, 2);
        assertEquals("Edited (1)", header());
        assertEquals(Arrays.asList(b), listed());
        openFilter().performItemClick(null, 1, 1);
        assertEquals("Original (2)", header());
        assertEquals(Arrays.asList(c, a), listed());

        // d is the newest picture, so it comes in at the front while the Original filter stays
        // applied; it only appears after the add broadcast.
        String d = jpeg("d_scr_toprecorder.jpg", 4_000_000);
        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_SCREEN_SHOT", d);
        idle();
        assertEquals(Arrays.asList(d, c, a), listed());
        // After removing c, the header still reads 2 because d replaced c among the originals.
        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT", c);
        idle();
        assertEquals("Original (2)", header());
        assertEquals(Arrays.asList(d, a), listed());
        String e = jpeg("e_edited_toprecorder.jpg", 5_000_000);
        // Counts after e: a, b, d and e make All (4); a and d make Original (2); b and e make
        // Edited (2).
        BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED", e);
        idle();
        filters = openFilter();
        assertEquals(Arrays.asList("All (4)", "Original (2)", "Edited (2)"),
                Arrays.asList(filterRow(filters, 0), filterRow(filters, 1), filterRow(filters, 2)));
    }

    @Test
    public void selectedTilesAreNumberedSharedAndDeleted() throws Exception {
        String a = jpeg("a_scr_toprecorder.jpg", 1_000_000);
        String b = jpeg("b_scr_toprecorder.jpg", 2_000_000);
        String c = jpeg("c_scr_toprecorder.jpg", 3_000_000);
        showPictures();
        click(home.findViewById(R.id.share_btn_rec_text_view));
        assertEquals("Please choose a file first", lastToast());
        // Clears the first toast so the next check must see a toast from the delete button.
        ShadowToast.reset();
        click(home.findViewById(R.id.delete_btn_rec_text_view));
        assertEquals("Please choose a file first", lastToast());

        // Rows 1 to 3 hold c, b and a; tapping rows 3, 1 and 2 numbers them a=1, c=2, b=3, so the
        // badges read 2, 3, 1 in row order.
        click(row(3).findViewById(R.id.check_layout));
        click(row(1).findViewById(R.id.check_layout));
        click(row(2).findViewById(R.id.check_layout));
        assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(badge(1), badge(2), badge(3)));
        // Unselecting a closes the gap: c drops from 2 to 1 and b from 3 to 2, leaving two of the
        // ten picks.
        click(row(3).findViewById(R.id.check_layout));
        assertEquals(Arrays.asList("1", "2", ""), Arrays.asList(badge(1), badge(2), badge(3)));
        assertEquals("Stitch (2/10)", stitchLabel());

        addSendTarget("image/*", "org.example.gallery", "Gallery");
        click(home.findViewById(R.id.share_btn_rec_text_view));
        MediaPickerDialog panel = (MediaPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        layout(panel.getWindow().getDecorView());
        RecyclerView apps = panel.findViewById(R.id.item_list);
        // Taps the first share target in the panel.
        click(in(apps, 0, R.id.item_container));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("org.example.gallery.Send", sent.getComponent().getClassName());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams follow badge order, c before b.
        assertEquals(Arrays.asList("c_scr_toprecorder.jpg", "b_scr_toprecorder.jpg"),
                Arrays.asList(streams.get(0).getLastPathSegment(), streams.get(1).getLastPathSegment()));
        assertFalse(panel.isShowing());
        // A finished share closes the panel and clears the selection and the stitch count.
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(badge(1), badge(2), badge(3)));
        assertEquals("Stitch (0/10)", stitchLabel());

        click(row(1).findViewById(R.id.check_layout));
        click(row(3).findViewById(R.id.check_layout));
        click(home.findViewById(R.id.delete_btn_rec_text_view));
        FileDeleteDialog confirm = deleteDialog();
        // The dialog names the count of selected tiles, here c and a.
        assertTrue(dialogText(confirm).contains("Delete 2 screenshot(s)?"));
        click(confirm.findViewById(R.id.rec_dialog_positive));
        waitUntil("the files to go", 5000, () -> !new File(a).exists() && !new File(c).exists());
        assertTrue(new File(b).exists());
        assertEquals("All (1)", header());
        assertEquals(Arrays.asList(b), listed());
        // The toast can come after the files are gone, so it gets its own wait.
        waitUntil("the toast", 5000, () -> "Screenshots deleted".equals(lastToast()));
    }

    @Test
    public void previewPagesShowsDetailsDeletesAndOpensTheEditor() throws Exception {
        String a = jpeg("a_scr_toprecorder.jpg", 1_000_000);
        String b = jpeg("b_scr_toprecorder.jpg", 2_000_000);
        String c = jpeg("c_scr_toprecorder.jpg", 3_000_000);
        showPictures();
        // Tile 2 is b, which sits at index 1 in the passed list [c, b, a], so the pager opens on
        // item 1.
        Intent open = openTile(2);
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, open).setup().get();
        TextView title = preview.findViewById(R.id.title);
        RecViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b_scr_toprecorder.jpg", title.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("a_scr_toprecorder.jpg", title.getText().toString());

        click(preview.findViewById(R.id.ic_action_detail));
        // The detail dialog is read through its decor view; the size line is formatSize of the
        // byte length followed by "M".
        String details = dialogText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Path: " + a + "\n"));
        assertTrue(details, details.contains("Resolution: 200x400\n"));
        assertTrue(details, details.contains("Size: " + StorageUtils.formatSize(new File(a).length()) + "M\n"));
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting a in the preview moves it to b and keeps it open, since pictures remain, and a
        // remove broadcast carries the path in "path".
        click(preview.findViewById(R.id.ic_action_delete));
        click(deleteDialog().findViewById(R.id.rec_dialog_positive));
        waitUntil("the file to go", 5000, () -> !new File(a).exists());
        assertEquals("b_scr_toprecorder.jpg", title.getText().toString());
        assertFalse(preview.isFinishing());
        Intent removed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT", removed.getAction());
        assertEquals(a, removed.getStringExtra("path"));

        // Edit hands the shown path to the editor under "file_path" and finishes the preview.
        click(preview.findViewById(R.id.ic_action_edit));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(b, edit.getStringExtra("file_path"));
        assertTrue(preview.isFinishing());

        // A preview opened on one path finishes as soon as its only picture is deleted.
        PicturePreviewActivity.open(app, c);
        PicturePreviewActivity single = Robolectric.buildActivity(PicturePreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        click(single.findViewById(R.id.ic_action_delete));
        click(deleteDialog().findViewById(R.id.rec_dialog_positive));
        assertTrue(single.isFinishing());
        waitUntil("the file to go", 5000, () -> !new File(c).exists());
    }

    @Test
    public void editorBrushesMosaicsCropsResetsAndSaves() throws Exception {
        String a = jpeg("a_scr_toprecorder.jpg", 1_000_000);
        EditPictureActivity.startEditActivity(app, a);
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditPicturePreview picture = editor.findViewById(R.id.edit_preview);
        // The output bitmap exists only once the file is decoded, so the wait must come before
        // layout and the pixel reads.
        waitUntil("the picture", 5000, () -> picture.getOutputBitmap() != null);
        layout(editor.getWindow().getDecorView());
        // Keeps a separate ARGB_8888 copy of the loaded picture to compare against after each
        // edit.
        Bitmap loaded = picture.getOutputBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The picture is fitted whole into the view at its 1:2 ratio; in a 320x600 view, scale =
        // min(1.6, 1.5) = 1.5, so x0 = (320 - 300) / 2 + 0.375 = 10.375.
        float scale = Math.min(picture.getWidth() / 200f, picture.getHeight() / 400f);
        // The view point of picture pixel (0, 0), a quarter pixel in.
        float x0 = (picture.getWidth() - 200 * scale) / 2 + scale / 4;
        float y0 = (picture.getHeight() - 400 * scale) / 2 + scale / 4;

        click(editor.findViewById(R.id.btn_brush));
        assertTrue(editor.findViewById(R.id.btn_brush).isSelected());
        // Brushes from picture pixel (100, 200) to (110, 200), and the end pixel must change.
        drag(picture, x0 + 100 * scale, y0 + 200 * scale, x0 + 110 * scale, y0 + 200 * scale);
        assertNotEquals(loaded.getPixel(110, 200), picture.getOutputBitmap().getPixel(110, 200));
        // Reset must restore exactly the loaded pixels.
        click(editor.findViewById(R.id.btn_reset));
        assertTrue(loaded.sameAs(picture.getOutputBitmap()));

        // Tools are exclusive: choosing mosaic clears the brush selection.
        click(editor.findViewById(R.id.btn_mosaic));
        assertFalse(editor.findViewById(R.id.btn_brush).isSelected());
        assertTrue(editor.findViewById(R.id.btn_mosaic).isSelected());
        drag(picture, x0 + 100 * scale, y0 + 200 * scale, x0 + 100 * scale, y0 + 200 * scale);
        Bitmap mosaic = picture.getOutputBitmap();
        assertFalse(loaded.sameAs(mosaic));
        // In the gradient, (100, 200) and (101, 201) differ (red 100 vs 101, green 127 vs 128), so
        // equal values show both pixels fell into one mosaic block.
        assertEquals(mosaic.getPixel(100, 200), mosaic.getPixel(101, 201));

        click(editor.findViewById(R.id.btn_crop));
        // The crop from picture (50, 100) to (150, 300) keeps a 100x200 region.
        drag(picture, x0 + 50 * scale, y0 + 100 * scale, x0 + 150 * scale, y0 + 300 * scale);
        assertEquals(100, picture.getOutputBitmap().getWidth());
        assertEquals(200, picture.getOutputBitmap().getHeight());

        click(editor.findViewById(R.id.btn_save));
        waitUntil("the save", 10000, editor::isFinishing);
        String edited = saved("_edited_toprecorder.jpg").getPath();
        // The saved name is three dot-separated two-digit groups, an underscore, three more, then
        // "_edited_toprecorder.jpg".
        assertTrue(edited.matches(".*/\\d\\d\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_edited_toprecorder\\.jpg"));
        assertArrayEquals(new int[]{100, 200}, size(new File(edited)));
        assertEquals("Saved to " + edited, lastToast());
        // The newest broadcast announces the saved file under "path".
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED", told.getAction());
        assertEquals(edited, told.getStringExtra("path"));
        assertPreviewOf(edited);
    }

    @Test
    public void editorClosesWithOopsOnAMissingOrBrokenFile() throws Exception {
        File broken = new File(StorageUtils.getScreenshotDirectory(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Text bytes make a file that exists but cannot be decoded; missing.jpg is never
            // created, so both failure paths are covered.
            out.write("not a picture".getBytes());
        }
        for (String path : new String[]{broken.getPath(), broken.getParent() + "/missing.jpg"}) {
            // Clears toasts each round so the second path cannot pass on the first path's toast.
            ShadowToast.reset();
            EditPictureActivity.startEditActivity(app, path);
            EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            waitUntil("the editor to close", 5000, editor::isFinishing);
            assertEquals("Oops, something went wrong", lastToast());
        }
    }

    @Test
    public void stitchTrimsTheOverlapAndSavesTheKeptBands() throws Exception {
        String a = jpeg("a_scr_toprecorder.jpg", 1_000_000);
        String b = jpeg("b_scr_toprecorder.jpg", 2_000_000);
        String c = jpeg("c_scr_toprecorder.jpg", 3_000_000);
        showPictures();
        for (int tile = 1; tile <= 3; tile++) {
            click(row(tile).findViewById(R.id.check_layout));
        }
        click(home.findViewById(R.id.stitch_btn_text_view));
        Intent start = shadowOf(home).getNextStartedActivity();
        // Selecting tiles 1 to 3 in grid order passes the paths newest first under "paths".
        assertEquals(Arrays.asList(c, b, a), start.getStringArrayListExtra("paths"));
        StitchActivity stitch = Robolectric.buildActivity(StitchActivity.class, start).setup().get();
        View loading = stitch.findViewById(R.id.loading_view);
        waitUntil("the pictures", 5000, () -> loading.getVisibility() == View.GONE);
        RecyclerView rows = stitch.findViewById(R.id.recycler_view);
        View root = stitch.getWindow().getDecorView();
        layout(root);
        // Thumbnail height in view pixels, taken from stitch row 2, converts view distances into
        // picture rows further down.
        int viewHeight = in(rows, 2, R.id.stitch_trim_thumbnail).getHeight();
        int margin = DeviceUtils.dpToPx(16);

        // Cut start on row 1 shows its checked mark, and cut end hides it again.
        click(in(rows, 1, R.id.cut_start_button));
        layout(root);
        assertEquals(View.VISIBLE, in(rows, 1, R.id.stitch_item_checked).getVisibility());
        // Drags row 2's trim bar from y 0 down to y 100 view pixels.
        drag(in(rows, 2, R.id.stitch_trim_seek_bar), 10, 0, 10, 100);
        click(in(rows, 1, R.id.cut_end_button));
        layout(root);
        assertEquals(View.INVISIBLE, in(rows, 1, R.id.stitch_item_checked).getVisibility());
        click(in(rows, 3, R.id.cut_start_button));
        layout(root);
        click(in(rows, 3, R.id.cut_end_button));

        click(stitch.findViewById(R.id.button_save));
        waitUntil("the stitched picture", 10000, stitch::isFinishing);
        File stitched = saved("_stitched_toprecorder.jpg");
        assertEquals(200, size(stitched)[0]);
        // Kept: 1st above the margin, 2nd from the dragged 100 down to the margin, 3rd below it.
        float kept = 400f * (3 * viewHeight - 3 * margin - 100) / viewHeight;
        // Allows 3 rows for rounding in the pixel conversions.
        assertEquals(kept, size(stitched)[1], 3);
        assertPreviewOf(stitched.getPath());
    }

    @Test
    public void stitchLimitsLastRowCutCloseAndFailedSave() throws Exception {
        jpeg("a_scr_toprecorder.jpg", 1_000_000);
        jpeg("b_scr_toprecorder.jpg", 2_000_000);
        showPictures();
        click(row(1).findViewById(R.id.check_layout));
        click(home.findViewById(R.id.stitch_btn_text_view));
        // One selected tile is below the minimum, so a toast appears and nothing starts.
        assertEquals("Choose 2 to 10 screenshots to stitch", lastToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        click(row(2).findViewById(R.id.check_layout));
        click(home.findViewById(R.id.stitch_btn_text_view));
        Intent start = shadowOf(home).getNextStartedActivity();
        StitchActivity stitch = Robolectric.buildActivity(StitchActivity.class, start).setup().get();
        View loading = stitch.findViewById(R.id.loading_view);
        waitUntil("the pictures", 5000, () -> loading.getVisibility() == View.GONE);
        RecyclerView rows = stitch.findViewById(R.id.recycler_view);
        layout(stitch.getWindow().getDecorView());
        // With two pictures, a cut start on row 3 leaves neither row 1 nor row 3 showing a checked
        // mark.
        click(in(rows, 3, R.id.cut_start_button));
        layout(stitch.getWindow().getDecorView());
        for (int row : new int[]{1, 3}) {
            assertEquals(View.INVISIBLE, in(rows, row, R.id.stitch_item_checked).getVisibility());
        }

        // Close asks first: the negative button keeps the screen, and the positive one finishes
        // it.
        click(stitch.findViewById(R.id.button_close));
        RecDialog ask = (RecDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        click(ask.findViewById(R.id.rec_dialog_negative));
        assertFalse(stitch.isFinishing());
        click(stitch.findViewById(R.id.button_close));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rec_dialog_positive));
        assertTrue(stitch.isFinishing());

        // A second stitch screen built from the same intent, used to fail a save.
        StitchActivity unsaved = Robolectric.buildActivity(StitchActivity.class, start).setup().get();
        View busy = unsaved.findViewById(R.id.loading_view);
        waitUntil("the pictures", 5000, () -> busy.getVisibility() == View.GONE);
        File folder = new File(StorageUtils.getScreenshotDirectory());
        // Empties the screenshot folder and replaces it with a plain file of the same name, so
        // writing the stitched picture into it fails.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(folder.delete() && folder.createNewFile());
        // Records the broadcast count so the check can show that a failed save sends no broadcast
        // and starts no preview.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        click(unsaved.findViewById(R.id.button_save));
        waitUntil("the failed save", 10000, unsaved::isFinishing);
        assertEquals("Something fail!!!", lastToast());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}

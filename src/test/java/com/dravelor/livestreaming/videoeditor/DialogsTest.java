/*
 * Drives the app's dialogs under Robolectric through their real views. Each test shows a dialog,
 * finds its buttons, inputs or grid tiles by id and clicks them, then checks what follows:
 * callbacks, files on disk, stored settings, toasts and started intents. The helpers at the end
 * create a fresh activity, register fake send targets, find the showing popup among the overlay
 * windows, force a fixed layout so RecyclerView tiles exist, and read text out of views. The share
 * tests write timestamps into SettingsStore's "last_time_use" group before opening a panel,
 * because that group decides the order of the apps.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionItem;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ConfirmDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileNameDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MessageDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecPopupDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog2;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class DialogsTest extends AppTest {
    /**
     * Gives each test its own real files on disk, so deletion and share URIs work on paths that
     * exist.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void confirmDeletesBothFilesAndCancelDeletesNone() throws Exception {
        // Two real files let the test tell whether the dialog deletes both files, neither, or only
        // one.
        File a = tmp.newFile("a.mp4"), b = tmp.newFile("b.mp4");
        AtomicInteger deleted = new AtomicInteger();
        // The paths go in a fresh mutable ArrayList. deleted counts calls to the callback, not
        // files: after confirming two files it reaches 1, so the callback runs once per confirmed
        // batch.
        FileDeleteDialog.showForFiles(app, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())),
                "Delete 2 files?", "2 files deleted", deleted::incrementAndGet);
        RecPopupDialog popup = popup();
        popup.findViewById(R.id.rec_dialog_negative).performClick();
        assertFalse(popup.isPopupShowing());
        // The test idles after the cancel so any deferred work runs before the files are checked.
        // Both files still existing and a count of 0 show that cancel deletes nothing.
        idle();
        assertTrue(a.exists() && b.exists());
        assertEquals(0, deleted.get());

        FileDeleteDialog.showForFiles(app, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())),
                "Delete 2 files?", "2 files deleted", deleted::incrementAndGet);
        popup = popup();
        assertEquals("Delete 2 files?", text(popup, R.id.message));
        popup.findViewById(R.id.rec_dialog_positive).performClick();
        assertFalse(popup.isPopupShowing());
        // The count is checked at once, while the toast needs a timed wait, so the callback runs
        // during the click and the removal and toast finish later.
        assertEquals(1, deleted.get());
        waitUntil("toast", 5000, () -> ShadowToast.getLatestToast() != null);
        assertFalse(a.exists() || b.exists());
        assertEquals("2 files deleted", lastToast());

        // Nothing left to delete: the user is asked to try again.
        ShadowToast.reset();
        // The toast reset above lets the wait below pass only on a new toast. File a is already
        // gone, so the message must be the try-again string, not "Deleted".
        FileDeleteDialog.showForFile(app, a.getPath(), "Delete?", "Deleted", deleted::incrementAndGet);
        popup().findViewById(R.id.rec_dialog_positive).performClick();
        waitUntil("toast", 5000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.try_again), lastToast());
    }

    @Test
    public void renameStripsForbiddenCharactersAndHandsBackTheName() {
        FileNameDialog dialog = new FileNameDialog(activity());
        // The one-element array lets the lambda pass the name back out.
        String[] named = {null};
        dialog.setCallback(name -> named[0] = name);
        dialog.setFileName("clip");
        dialog.show();
        EditText input = dialog.findViewById(R.id.et_ddi_input);
        View ok = dialog.findViewById(R.id.rec_dialog_positive);
        // Forbidden characters are dropped as the text is set: "my:clip?<1>" loses ':', '?', '<'
        // and '>' and reads "myclip1".
        input.setText("my:clip?<1>");
        assertEquals("myclip1", input.getText().toString());
        // An empty name disables OK, and any accepted text enables it again.
        input.setText("");
        assertFalse(ok.isEnabled());
        input.setText("holiday");
        assertTrue(ok.isEnabled());
        // OK passes the current text to the callback and dismisses the dialog.
        ok.performClick();
        assertEquals("holiday", named[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sharePanelListsRecentAppFirstAndSendsTheVideo() throws Exception {
        // Nine fake video targets, "App 0" to "App 8". Only App 5 has a last-use time, so it sorts
        // first.
        addSendTargets("video/*", 9);
        SettingsStore.INSTANCE.putLong("last_time_use", "app.share5", 1000L);
        File video = tmp.newFile("clip.mp4");
        MediaPickerDialog.show(activity(), MediaPickerDialog.SourceType.VIDEO, video.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.item_list);
        // A fixed 1080x1920 layout makes the RecyclerView bind view holders that tile() can find.
        layout(dialog.getWindow().getDecorView());
        // Nine apps give eight tiles: seven apps, then a "view more" tile at position 7.
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals("App 5", text(tile(grid, 0), R.id.app_name));
        assertEquals(app.getString(R.string.view_more), text(tile(grid, 7), R.id.app_name));
        // Tapping "view more" lists all nine apps, with App 8 at position 8.
        tile(grid, 7).performClick();
        layout(dialog.getWindow().getDecorView());
        assertEquals(9, grid.getAdapter().getItemCount());
        assertEquals("App 8", text(tile(grid, 8), R.id.app_name));
        tile(grid, 8).performClick();

        // The chosen tile starts an explicit ACTION_SEND to that app's component. It carries the
        // content URI that FileUtils makes, not a file path.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("app.share8", "app.share8.Send"), sent.getComponent());
        assertEquals("video/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileUtils.getUriForFile(video), uri);
        assertEquals("content", uri.getScheme());
        // Sharing stamps the chosen app's last use with a value above the earlier 1000.
        assertTrue(SettingsStore.INSTANCE.getLong("last_time_use", "app.share8", 0L) > 1000L);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupSharePanelListsRecentAppFirstAndSendsTheText() {
        addSendTargets("text/plain", 9);
        // App 6 (2000) is more recent than App 2 (1000), so the two sort first, in that order.
        SettingsStore.INSTANCE.putLong("last_time_use", "app.share2", 1000L);
        SettingsStore.INSTANCE.putLong("last_time_use", "app.share6", 2000L);
        ShareDialog2.show(app, ShareDialog2.ShareKind.TEXT, "rtmp://live/key");
        RecPopupDialog popup = popup();
        // The popup is a View rather than a Dialog, so it is laid out directly.
        layout(popup);
        RecyclerView grid = popup.findViewById(R.id.rv_fragment_share_edit_list);
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals("App 6", text(tile(grid, 0), R.id.tv_item_view_list_share_label));
        assertEquals("App 2", text(tile(grid, 1), R.id.tv_item_view_list_share_label));
        assertEquals(app.getString(R.string.view_more), text(tile(grid, 7), R.id.tv_item_view_list_share_label));
        // Tapping App 2 at position 1 sends the text as EXTRA_TEXT and raises App 2's last use
        // above App 6's 2000.
        tile(grid, 1).performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("app.share2", "app.share2.Send"), sent.getComponent());
        assertEquals("rtmp://live/key", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(SettingsStore.INSTANCE.getLong("last_time_use", "app.share2", 0L) > 2000L);
        assertFalse(popup.isPopupShowing());
    }

    @Test
    public void severalImagesGoInOneSendButTwitterTakesOnlyTheFirst() throws Exception {
        // One plain target, App 0, plus a Twitter target, so two tiles and no "view more" tile.
        addSendTargets("image/*", 1);
        addSendTarget("image/*", "com.twitter.android", "Twitter");
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(tmp.newFile("1.jpg").getPath(), tmp.newFile("2.jpg").getPath()));
        Activity activity = activity();
        Intent[] sent = new Intent[2];
        String[] picks = {"App 0", "Twitter"};
        for (int i = 0; i < 2; i++) {
            MediaPickerDialog dialog = new MediaPickerDialog(activity, MediaPickerDialog.SourceType.MULTIPLE_IMAGE, null, paths);
            dialog.show();
            RecyclerView grid = dialog.findViewById(R.id.item_list);
            layout(dialog.getWindow().getDecorView());
            assertEquals(2, grid.getAdapter().getItemCount());
            tile(grid, text(tile(grid, 0), R.id.app_name).equals(picks[i]) ? 0 : 1).performClick();
            // Each pass captures its started intent before the next picker opens.
            sent[i] = shadowOf(app).getNextStartedActivity();
        }
        // App 0 gets both images in one ACTION_SEND_MULTIPLE, with the URIs in path order. Twitter
        // gets a single ACTION_SEND with only the first image.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
        assertEquals(Arrays.asList(FileUtils.getUriForFile(new File(paths.get(0))), FileUtils.getUriForFile(new File(paths.get(1)))),
                sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(Intent.ACTION_SEND, sent[1].getAction());
        assertEquals("com.twitter.android", sent[1].getComponent().getPackageName());
        assertEquals(FileUtils.getUriForFile(new File(paths.get(0))), sent[1].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void optionDialogReportsThePickedRow() {
        OptionDialog dialog = new OptionDialog(activity());
        ArrayList<OptionItem> items = new ArrayList<>();
        // 1080p is the preselected row, and the other rows start unselected.
        for (String title : new String[]{"720p", "1080p", "1440p"}) {
            OptionItem item = new OptionItem(title);
            item.setState(title.equals("1080p") ? OptionItem.OptionState.STATE_SELECTED : OptionItem.OptionState.STATE_UNSELECTED);
            items.add(item);
        }
        int[] picked = {-1};
        dialog.setTitle(R.string.recording_settings_reso_title);
        dialog.populate(items, false);
        dialog.setListener((d, which) -> picked[0] = which);
        dialog.show();
        assertEquals(app.getString(R.string.recording_settings_reso_title), text(dialog.getWindow().getDecorView(), R.id.rec_dialog_title));
        // Rows are found by a view id equal to their index: 1 is 1080p and 2 is 1440p.
        assertTrue(dialog.findViewById(1).findViewById(R.id.radiobox).isSelected());
        assertFalse(dialog.findViewById(2).findViewById(R.id.radiobox).isSelected());
        assertEquals("1440p", text(dialog.findViewById(2), R.id.title));
        // Clicking row 2 reports index 2 to the listener and closes the dialog.
        dialog.findViewById(2).performClick();
        assertEquals(2, picked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageAndConfirmDialogsCallTheirButtonsListeners() {
        Activity activity = activity();
        // which[0] holds the button the positive listener reports and which[1] the negative one. 0
        // means the listener was not called.
        int[] which = {0, 0};
        MessageDialog message = new MessageDialog(activity, "Live streaming is not enabled");
        message.setPositiveButton(R.string.setup_channel, (d, w) -> which[0] = w);
        message.setNegativeButton(R.string.clear_data, (d, w) -> which[1] = w);
        message.show();
        assertEquals("Live streaming is not enabled", text(message.getWindow().getDecorView(), R.id.message));
        // Negative runs only its own listener, passing BUTTON_NEGATIVE, and closes the dialog.
        message.findViewById(R.id.rec_dialog_negative).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, which[1]);
        assertEquals(0, which[0]);
        assertFalse(message.isShowing());

        // ConfirmDialog reports its positive button through setConfirmListener.
        ConfirmDialog confirm = new ConfirmDialog(activity);
        confirm.setConfirmListener((d, w) -> which[0] = w);
        confirm.show();
        confirm.findViewById(R.id.rec_dialog_positive).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
        assertFalse(confirm.isShowing());
    }

    /**
     * Builds a new, fully set-up activity on each call, for dialogs that need an activity context.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers package "app.share"+i with label "App "+i, for i from 0 to count-1.
     */
    private void addSendTargets(String type, int count) {
        for (int i = 0; i < count; i++) {
            addSendTarget(type, "app.share" + i, "App " + i);
        }
    }

    /** The popup dialog showing in the overlay windows. */
    private RecPopupDialog popup() {
        // Scans all windows and keeps the last showing popup, failing the test when none is
        // showing.
        RecPopupDialog found = null;
        for (View view : windows()) {
            if (view instanceof RecPopupDialog && ((RecPopupDialog) view).isPopupShowing()) {
                found = (RecPopupDialog) view;
            }
        }
        assertTrue("no popup showing", found != null);
        return found;
    }

    private static void layout(View root) {
        // An exact 1080x1920 measure, then a layout, gives the views sizes without a real window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static View tile(RecyclerView grid, int position) {
        // Works only for positions already bound. An unbound position has no holder, so this
        // throws NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        // The id must name a TextView under parent, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

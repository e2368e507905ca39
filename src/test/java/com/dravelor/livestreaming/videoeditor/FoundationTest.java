/*
 * Checks shared helpers under the app test base: grouped values in SettingsStore, save-location
 * paths from StorageUtils, BufferPool hand-out, the auto bit rate from RecordingSettings, and the
 * order of video share targets from ShareUtils. Each test writes settings first, then reads the
 * values the helpers derive from them.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.dravelor.livestreaming.videoeditor.base.AppInfo;
import com.dravelor.livestreaming.videoeditor.codec.BufferPool;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.recording.RecordingSettings;
import com.dravelor.livestreaming.videoeditor.util.ShareUtils;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;

public class FoundationTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeKeepsLongsPerGroupAndKey() {
        // Values are kept per group and key. A different key, or the same key in another group,
        // reads back the default.
        SettingsStore.INSTANCE.putLong("last_time_use", "com.whatsapp", 5L);
        assertEquals(5L, SettingsStore.INSTANCE.getLong("last_time_use", "com.whatsapp", 0L));
        assertEquals(0L, SettingsStore.INSTANCE.getLong("last_time_use", "com.twitter.android", 0L));
        assertEquals(0L, SettingsStore.INSTANCE.getLong("other_group", "com.whatsapp", 0L));
    }

    @Test
    public void filesGoUnderTheSaveLocation() throws Exception {
        // The temporary folder serves as the save location, so directories can be created and
        // checked.
        String location = tmp.getRoot().getAbsolutePath();
        SettingsStore.INSTANCE.putString("setting_save_location", location);
        assertTrue(new File(StorageUtils.getScreenshotDirectory()).isDirectory());
        assertTrue(StorageUtils.getVideoFilePath().matches(
                location + "/TOPRecorder/\\d\\d\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_toprecorder\\.mp4"));
        assertTrue(StorageUtils.getStitchedImagePath().startsWith(location + "/TOPRecorder/screenshots/"));
        assertTrue(StorageUtils.getStitchedImagePath().endsWith("_stitched_toprecorder.jpg"));

        // A save location that does not exist is replaced by a fallback, and the fallback is
        // written back to the setting.
        SettingsStore.INSTANCE.putString("setting_save_location", location + "/missing");
        String fallback = StorageUtils.getSaveLocation();
        assertEquals(fallback, SettingsStore.INSTANCE.getString("setting_save_location", null));
        assertTrue(!fallback.equals(location + "/missing"));
    }

    @Test
    public void bufferPoolHandsOutAndTakesBackBuffers() {
        BufferPool pool = new BufferPool(16);
        BufferPool.PooledBuffer first = pool.obtain(0);
        // Two obtains with no recycle between them give different buffers.
        assertNotSame(first, pool.obtain(0));
        pool.recycle(first);
    }

    @Test
    public void autoBitRateFollowsFrameRateAndSize() {
        // Index 0 of both tables is "auto": 30 fps, 0.2 bits per pixel of each frame.
        assertEquals(5_529_600, RecordingSettings.getBitrate(720, 1280));
        // Worked number: 720*1280 = 921,600 pixels, times 30 fps = 27,648,000, times 0.2 =
        // 5,529,600. Setting index 4 gives 5,000,000 at the same size.
        SettingsStore.INSTANCE.putInt("setting_bit_rate", 4);
        assertEquals(5_000_000, RecordingSettings.getBitrate(720, 1280));
    }

    @Test
    public void shareTargetsPutRecentThenPreferredFirst() {
        // Four video targets, and only com.used has a last-use time.
        for (String pkg : new String[]{"org.other", "com.whatsapp", "com.google.android.youtube", "com.used"}) {
            addSendTarget("video/*", pkg, pkg);
        }
        SettingsStore.INSTANCE.putLong("last_time_use", "com.used", 1000L);
        ArrayList<AppInfo> targets = ShareUtils.getVideoShareTargets(BaseApplication.getContext());
        // The recently used app comes first, then the YouTube and WhatsApp packages in that order,
        // then the rest.
        assertEquals("com.used", targets.get(0).packageName);
        assertEquals("com.google.android.youtube", targets.get(1).packageName);
        assertEquals("com.whatsapp", targets.get(2).packageName);
        assertEquals("org.other", targets.get(3).packageName);
    }
}

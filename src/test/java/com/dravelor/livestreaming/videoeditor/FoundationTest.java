package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertEquals;

import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    @Test
    public void storeKeepsLongsPerGroup() {
        SettingsStore.INSTANCE.putLong("last_time_use", "a", 5L);
        assertEquals(5L, SettingsStore.INSTANCE.getLong("last_time_use", "a", 0L));
        assertEquals(0L, SettingsStore.INSTANCE.getLong("other", "a", 0L));
        assertEquals("TOP Recorder", BaseApplication.getContext().getString(R.string.app_name));
    }
}

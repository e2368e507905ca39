package com.dravelor.livestreaming.videoeditor.settings;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemGroup;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemType;
import com.dravelor.livestreaming.videoeditor.settings.item.SettingItem;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;

import java.util.ArrayList;

/**
 * Builds the settings groups and items and formats their value texts from SettingsStore. Each
 * stored list setting is an index into a RecordingConstants array.
 */
public class SettingItemFactory {


    /**
     * Reads a system setting, returning def when the key is absent or the read throws for any
     * reason.
     */
    public static int getSystemSettingInt(Context context, String key, int def) {
        int result = def;
        try {
            result = Settings.System
                    .getInt(context.getApplicationContext().getContentResolver(), key, def);
        } catch (Exception e) {

        }
        return result;
    }

    // Maps a setting item id to the preference key it toggles.
    public static String getSettingKey(int id) {
        String key = "";
        // Only switch ids are mapped; list-select and click-only ids leave the key empty. Each id
        // here must match the id passed to SettingItem.create for the same key.
        if (id == 2131231394) {
            key = "setting_camera";
        } else if (id == 2131231396) {
            key = "setting_disable_popup_screen_shot";
        } else if (id == 2131231399) {
            key = "setting_hide_float_window_when_record";
        } else if (id == 2131231401) {
            key = "setting_keep_record_when_screen_off";
        } else if (id == 2131231404) {
            key = "setting_not_close_when_float_window_hide";
        } else if (id == 2131231407) {
            key = "setting_record_audio";
        } else if (id == 2131231410) {
            key = "setting_screen_shot_float";
        } else if (id == 2131231411) {
            key = "setting_show_touches";
        } else if (id == 2131231416) {
            key = "setting_watermark";
        }


        return key;
    }

    /**
     * Writing Settings.System needs the WRITE_SETTINGS grant. Any failure, such as a
     * SecurityException, is logged and reported as false.
     */
    public static boolean putSystemSettingInt(Context context, String key, int value) {
        try {
            Settings.System.putInt(context.getApplicationContext().getContentResolver(), key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getResolutionText() {
        int res = SettingsStore.INSTANCE
                .getInt("setting_resolution", 2);

        // The stored value is an index, default 2, and must lie within RES_WIDTH; the text is
        // that entry followed by "p".
        return RecordingConstants.RES_WIDTH[res] + "p";
    }

    public static String getFpsText(Context context) {
        int fps = RecordingConstants.FRAME_RATES[
                SettingsStore.INSTANCE.getInt("setting_fps", 0)
                ];

        // A -1 entry in FRAME_RATES is shown with a string resource instead of a number.
        return fps == -1 ? context.getResources().getString(2131689826)
                : fps + " FPS";
    }

    public static String getBitRateText(Context context) {
        int bitRate = RecordingConstants.BIT_RATES[
                SettingsStore.INSTANCE.getInt("setting_bit_rate", 0)
                ];

        // A -1 entry uses the same string as the fps text. Otherwise bits per second become Mbps
        // as a float, e.g. 8000000 gives "8.0 Mbps".
        return (bitRate == -1 ? context.getResources().getString(2131689826)
                : bitRate / 1000000f + " Mbps");
    }

    public static String getCountdownText(Context context) {
        int countdown = RecordingConstants.COUNTDOWN[
                SettingsStore.INSTANCE.getInt("setting_countdown", 1)
                ];
        // 0 seconds shows a string resource; otherwise e.g. 3 gives "3 s". The default index is 1.
        return countdown == 0 ? context.getString(2131689790) : countdown + " s";
    }

    /**
     * Switch items report through the check listener; the countdown row is list-select and uses
     * the click listener instead.
     */
    protected static ArrayList<SettingItem> createSwitchItems(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> settingItems = new ArrayList<>();
        SettingItem item;

        item = SettingItem.create("setting_hide_float_window_when_record", ItemType.SWITCH_ON_OF, 2131231399);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(2131165878);
        item.setTitle(context.getResources().getString(2131689821));
        item.setSubtitle(context.getResources().getString(2131689822));
        settingItems.add(item);

        item = SettingItem.create("setting_not_close_when_float_window_hide", ItemType.SWITCH_ON_OF, 2131231404);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(2131165877);
        item.setTitle(context.getResources().getString(2131689807));
        item.setSubtitle(context.getResources().getString(2131689806));
        settingItems.add(item);

        item = SettingItem.create("setting_disable_popup_screen_shot", ItemType.SWITCH_ON_OF, 2131231396);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(2131165885);
        item.setTitle(context.getResources().getString(2131689801));
        settingItems.add(item);

        item = SettingItem.create("setting_countdown", ItemType.LIST_SELECT, 2131231395);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(2131165872);
        item.setTitle(context.getResources().getString(2131689799));
        item.setSubtitle(context.getResources().getString(2131689800));
        // The value text is a snapshot of the stored countdown at build time.
        item.setHint(getCountdownText(context));
        settingItems.add(item);

        item = SettingItem.create("setting_keep_record_when_screen_off", ItemType.SWITCH_ON_OF, 2131231401);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(2131165880);
        item.setTitle(context.getResources().getString(2131689808));
        settingItems.add(item);

        return settingItems;
    }

    /**
     * The list order is record items, screen items, switch items, then click items. Group titles
     * come from string resources.
     */
    public static ArrayList<ItemGroup> createSettingGroups(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<ItemGroup> groups = new ArrayList<>();

        ItemGroup mediaItemGroup = ItemGroup.create(context.getString(2131689795));
        ArrayList<SettingItem> mediaItems = createRecordItems(context, mOnItemClickListener, mCheckChangeListener);
        mediaItemGroup.addItems(mediaItems);

        ItemGroup controlItemGroup = ItemGroup.create(context.getString(2131689794));
        ArrayList<SettingItem> controlItems = createScreenItems(context, mCheckChangeListener);
        controlItemGroup.addItems(controlItems);

        ItemGroup otherItemGroup = ItemGroup.create(context.getString(2131689792));
        ArrayList<SettingItem> otherItems = createSwitchItems(context, mOnItemClickListener, mCheckChangeListener);
        otherItemGroup.addItems(otherItems);

        ItemGroup about = ItemGroup.create(context.getString(2131689793));
        ArrayList<SettingItem> itemAbout = createClickItems(context, mOnItemClickListener);
        about.addItems(itemAbout);

        groups.add(mediaItemGroup);
        groups.add(controlItemGroup);
        groups.add(otherItemGroup);
        groups.add(about);

        return groups;
    }

    /**
     * Holds only switch items, so no click listener is taken.
     */
    public static ArrayList<SettingItem> createScreenItems(Context context, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> screenItem = new ArrayList<>();
        SettingItem item;

        item = SettingItem.create("setting_screen_shot_float", ItemType.SWITCH_ON_OF, 2131231410);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(2131689812));
        item.setIconRes(2131165886);
        screenItem.add(item);

        item = SettingItem.create("setting_camera", ItemType.SWITCH_ON_OF, 2131231394);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(2131689798));
        item.setIconRes(2131165871);
        screenItem.add(item);

        // Built with createChecked and true, unlike the switches built with create.
        item = SettingItem.createChecked("setting_watermark", ItemType.SWITCH_ON_OF, 2131231416, true);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(2131689814));
        item.setIconRes(2131165888);
        item.setSubtitle(context.getResources().getString(2131689817));
        screenItem.add(item);


        return screenItem;
    }

    /**
     * The text helpers read the current stored values and throw if a stored index falls outside
     * its array.
     */
    protected static ArrayList<SettingItem> createRecordItems(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> mediaItem = new ArrayList<>();
        SettingItem item;

        item = SettingItem.create("setting_resolution", ItemType.LIST_SELECT, 2131231408);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(2131689823));
        item.setIconRes(2131165879);
        item.setHint(getResolutionText());
        mediaItem.add(item);

        item = SettingItem.create("setting_bit_rate", ItemType.LIST_SELECT, 2131231393);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(2131689787));
        item.setSubtitle(context.getResources().getString(2131689797));
        item.setIconRes(2131165868);
        item.setHint(getBitRateText(context));
        mediaItem.add(item);

        item = SettingItem.create("setting_fps", ItemType.LIST_SELECT, 2131231398);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(2131689791));
        item.setSubtitle(context.getResources().getString(2131689804));
        item.setIconRes(2131165873);
        item.setHint(getFpsText(context));
        mediaItem.add(item);

        // Also created with a true default.
        item = SettingItem.createChecked("setting_record_audio", ItemType.SWITCH_ON_OF, 2131231407, true);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(2131689819));
        item.setIconRes(2131165876);
        item.setSubtitle(context.getResources().getString(2131689820));
        mediaItem.add(item);
        return mediaItem;
    }

    /**
     * Click-only rows carry no preference key and no check listener, so they are distinguished
     * only by their ids.
     */
    protected static ArrayList<SettingItem> createClickItems(Context context, View.OnClickListener mOnItemClickListener) {
        ArrayList<SettingItem> settingItems = new ArrayList<>();
        SettingItem item;

        item = SettingItem.create(null, ItemType.CLICK_ONLY, 2131231397);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(2131165834);
        item.setTitle(context.getResources().getString(2131689802));
        item.setSubtitle(context.getResources().getString(2131689803));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, 2131231406);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(2131165874);
        item.setTitle(context.getResources().getString(2131689810));
        item.setSubtitle(context.getResources().getString(2131689811));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, 2131231405);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(2131165849);
        item.setTitle(context.getResources().getString(2131689809));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, 2131231392);
        item.setIconRes(2131165867);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(2131689796));
        settingItems.add(item);


        return settingItems;
    }
}

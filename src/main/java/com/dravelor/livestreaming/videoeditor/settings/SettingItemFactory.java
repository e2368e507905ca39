/*
 * Builds the model for a settings screen: four titled ItemGroups of SettingItems, in the order
 * record, control, other and about. Each item gets a view id and one of the caller's two
 * listeners. Switch items get the toggle listener, while list and about items get the click
 * listener. List items also get a hint text built from a stored index into a RecordingConstants
 * array. The about items have no preference key. Helpers map a view id back to its preference key,
 * and read or write integers in the system settings table, catching any exception.
 */
package com.dravelor.livestreaming.videoeditor.settings;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.config.RecordingConstants;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemGroup;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemType;
import com.dravelor.livestreaming.videoeditor.settings.item.SettingItem;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;

import java.util.ArrayList;

public class SettingItemFactory {


    /**
     * Returns def when the setting is absent, through getInt's own default, or when the lookup
     * throws. The exception is swallowed, so a caller cannot tell a failure from a stored value
     * equal to def.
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
        // An id with no case falls through and yields an empty string. This holds for the list
        // items (resolution, bit rate, fps, countdown) and the about items.
        String key = "";
        if (id == R.id.setting_camera) {
            key = "setting_camera";
        } else if (id == R.id.setting_disable_popup_screen_shot) {
            key = "setting_disable_popup_screen_shot";
        } else if (id == R.id.setting_hide_float_window_when_record) {
            key = "setting_hide_float_window_when_record";
        } else if (id == R.id.setting_keep_record_when_screen_off) {
            key = "setting_keep_record_when_screen_off";
        } else if (id == R.id.setting_not_close_when_float_window_hide) {
            key = "setting_not_close_when_float_window_hide";
        } else if (id == R.id.setting_record_audio) {
            key = "setting_record_audio";
        } else if (id == R.id.setting_screenshot) {
            // The key name differs from the id name here; it matches the key that
            // createScreenItems gives the same item.
            key = "setting_screen_shot_float";
        } else if (id == R.id.setting_show_touches) {
            key = "setting_show_touches";
        } else if (id == R.id.setting_watermark) {
            key = "setting_watermark";
        }


        return key;
    }

    /**
     * Returns true whenever putInt does not throw, whatever putInt itself returns. Any exception
     * is printed and reported as false.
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

    /**
     * Unlike the other text helpers this needs no Context, because it uses no string resource.
     */
    public static String getResolutionText() {
        int res = SettingsStore.INSTANCE
                .getInt("setting_resolution", 2);

        // The stored value is an index, default 2, and must lie within RES_WIDTH; the text is
        // that entry followed by "p".
        return RecordingConstants.RES_WIDTH[res] + "p";
    }

    /**
     * Default index 0. A stored index outside FRAME_RATES throws ArrayIndexOutOfBoundsException.
     */
    public static String getFpsText(Context context) {
        int fps = RecordingConstants.FRAME_RATES[
                SettingsStore.INSTANCE.getInt("setting_fps", 0)
                ];

        // A -1 entry in FRAME_RATES is shown with a string resource instead of a number.
        return fps == -1 ? context.getResources().getString(R.string.setting_auto)
                : fps + " FPS";
    }

    /**
     * Default index 0. The value is divided as a float by 1000000, so 8000000 gives "8.0 Mbps" and
     * 2500000 gives "2.5 Mbps"; an entry of -1 shows the auto string.
     */
    public static String getBitRateText(Context context) {
        int bitRate = RecordingConstants.BIT_RATES[
                SettingsStore.INSTANCE.getInt("setting_bit_rate", 0)
                ];

        return (bitRate == -1 ? context.getResources().getString(R.string.setting_auto)
                : bitRate / 1000000f + " Mbps");
    }

    /**
     * Default index 1, unlike fps and bit rate. An entry of 0 shows the off string and any other
     * entry shows seconds, so 3 gives "3 s".
     */
    public static String getCountdownText(Context context) {
        int countdown = RecordingConstants.COUNTDOWN[
                SettingsStore.INSTANCE.getInt("setting_countdown", 1)
                ];
        return countdown == 0 ? context.getString(R.string.setting_off) : countdown + " s";
    }

    /**
     * Builds the other group in list order: three switches, the countdown list item, then one more
     * switch. Switches receive only the toggle listener, and the countdown item only the click
     * listener.
     */
    protected static ArrayList<SettingItem> createSwitchItems(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> settingItems = new ArrayList<>();
        SettingItem item;

        // The first argument is the preference key. It equals what getSettingKey returns for the
        // same view id, so the two must be changed together.
        item = SettingItem.create("setting_hide_float_window_when_record", ItemType.SWITCH_ON_OF, R.id.setting_hide_float_window_when_record);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(R.drawable.ic_setting_hide_float);
        item.setTitle(context.getResources().getString(R.string.setting_hide_float_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_hide_float_text));
        settingItems.add(item);

        item = SettingItem.create("setting_not_close_when_float_window_hide", ItemType.SWITCH_ON_OF, R.id.setting_not_close_when_float_window_hide);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(R.drawable.ic_setting_not_close);
        item.setTitle(context.getResources().getString(R.string.setting_not_close_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_not_close_text));
        settingItems.add(item);

        item = SettingItem.create("setting_disable_popup_screen_shot", ItemType.SWITCH_ON_OF, R.id.setting_disable_popup_screen_shot);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(R.drawable.ic_setting_disable_popup_screenshot);
        item.setTitle(context.getResources().getString(R.string.setting_disable_popup_screenshot_title));
        settingItems.add(item);

        // The countdown key has no case in getSettingKey, like the other list items.
        item = SettingItem.create("setting_countdown", ItemType.LIST_SELECT, R.id.setting_countdown);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(R.drawable.ic_setting_countdown);
        item.setTitle(context.getResources().getString(R.string.setting_countdown_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_countdown_text));
        // The hint is computed once, at build time, from the stored index.
        item.setHint(getCountdownText(context));
        settingItems.add(item);

        item = SettingItem.create("setting_keep_record_when_screen_off", ItemType.SWITCH_ON_OF, R.id.setting_keep_record_when_screen_off);
        item.setToggleListener(mCheckChangeListener);
        item.setIconRes(R.drawable.ic_setting_keep_record);
        item.setTitle(context.getResources().getString(R.string.setting_keep_record_title));
        settingItems.add(item);

        return settingItems;
    }

    /**
     * Each group is filled before it is appended, and the append order fixes the on-screen group
     * order. createSwitchItems also takes the click listener, because its countdown item is a list
     * item.
     */
    public static ArrayList<ItemGroup> createSettingGroups(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<ItemGroup> groups = new ArrayList<>();

        ItemGroup mediaItemGroup = ItemGroup.create(context.getString(R.string.setting_group_record));
        ArrayList<SettingItem> mediaItems = createRecordItems(context, mOnItemClickListener, mCheckChangeListener);
        mediaItemGroup.addItems(mediaItems);

        ItemGroup controlItemGroup = ItemGroup.create(context.getString(R.string.setting_group_control));
        // Only the toggle listener is passed, since every item in this group is a switch.
        ArrayList<SettingItem> controlItems = createScreenItems(context, mCheckChangeListener);
        controlItemGroup.addItems(controlItems);

        ItemGroup otherItemGroup = ItemGroup.create(context.getString(R.string.setting_group_other));
        ArrayList<SettingItem> otherItems = createSwitchItems(context, mOnItemClickListener, mCheckChangeListener);
        otherItemGroup.addItems(otherItems);

        ItemGroup about = ItemGroup.create(context.getString(R.string.setting_group_about));
        // Only the click listener is passed, since these items are click-only.
        ArrayList<SettingItem> itemAbout = createClickItems(context, mOnItemClickListener);
        about.addItems(itemAbout);

        groups.add(mediaItemGroup);
        groups.add(controlItemGroup);
        groups.add(otherItemGroup);
        groups.add(about);

        return groups;
    }

    /**
     * Builds the control group's three switches, each wired to the toggle listener.
     */
    public static ArrayList<SettingItem> createScreenItems(Context context, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> screenItem = new ArrayList<>();
        SettingItem item;

        // The key setting_screen_shot_float pairs with R.id.setting_screenshot, and getSettingKey
        // maps that id back to this key.
        item = SettingItem.create("setting_screen_shot_float", ItemType.SWITCH_ON_OF, R.id.setting_screenshot);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(R.string.setting_screenshot_title));
        item.setIconRes(R.drawable.ic_setting_screenshot);
        screenItem.add(item);

        item = SettingItem.create("setting_camera", ItemType.SWITCH_ON_OF, R.id.setting_camera);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(R.string.setting_camera_title));
        item.setIconRes(R.drawable.ic_setting_camera);
        screenItem.add(item);

        // Built with createChecked and true, unlike the switches built with create.
        item = SettingItem.createChecked("setting_watermark", ItemType.SWITCH_ON_OF, R.id.setting_watermark, true);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(R.string.setting_watermark_title));
        item.setIconRes(R.drawable.ic_setting_watermark);
        item.setSubtitle(context.getResources().getString(R.string.setting_watermark_text));
        screenItem.add(item);


        return screenItem;
    }

    /**
     * Builds the record group: three list items whose hints come from the text helpers, then the
     * record-audio switch.
     */
    protected static ArrayList<SettingItem> createRecordItems(Context context, View.OnClickListener mOnItemClickListener, RecSwitchButton.CheckedChangeListener mCheckChangeListener) {
        ArrayList<SettingItem> mediaItem = new ArrayList<>();
        SettingItem item;

        item = SettingItem.create("setting_resolution", ItemType.LIST_SELECT, R.id.setting_resolution);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(R.string.setting_resolution_title));
        item.setIconRes(R.drawable.ic_setting_resolution);
        // A stored resolution index outside RES_WIDTH throws here, which aborts the whole group
        // build.
        item.setHint(getResolutionText());
        mediaItem.add(item);

        item = SettingItem.create("setting_bit_rate", ItemType.LIST_SELECT, R.id.setting_bit_rate);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(R.string.setting_bit_rate_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_bit_rate_text));
        item.setIconRes(R.drawable.ic_setting_bit_rate);
        item.setHint(getBitRateText(context));
        mediaItem.add(item);

        item = SettingItem.create("setting_fps", ItemType.LIST_SELECT, R.id.setting_fps);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(R.string.setting_fps_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_fps_text));
        item.setIconRes(R.drawable.ic_setting_fps);
        item.setHint(getFpsText(context));
        mediaItem.add(item);

        // Like the watermark switch, this is built with createChecked and true.
        item = SettingItem.createChecked("setting_record_audio", ItemType.SWITCH_ON_OF, R.id.setting_record_audio, true);
        item.setToggleListener(mCheckChangeListener);
        item.setTitle(context.getResources().getString(R.string.setting_record_audio_title));
        item.setIconRes(R.drawable.ic_setting_record_audio);
        item.setSubtitle(context.getResources().getString(R.string.setting_record_audio_text));
        mediaItem.add(item);
        return mediaItem;
    }

    /**
     * Builds the about group: four click-only items, none with a toggle listener or a
     * getSettingKey case.
     */
    protected static ArrayList<SettingItem> createClickItems(Context context, View.OnClickListener mOnItemClickListener) {
        ArrayList<SettingItem> settingItems = new ArrayList<>();
        SettingItem item;

        // The key is null here, unlike every other item this factory builds.
        item = SettingItem.create(null, ItemType.CLICK_ONLY, R.id.setting_feedback);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(R.drawable.ic_setting_feedback);
        item.setTitle(context.getResources().getString(R.string.setting_feedback_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_feedback_text));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, R.id.setting_rate);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(R.drawable.ic_setting_rate);
        item.setTitle(context.getResources().getString(R.string.setting_rate_title));
        item.setSubtitle(context.getResources().getString(R.string.setting_rate_text));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, R.id.setting_page);
        item.setClickListener(mOnItemClickListener);
        item.setIconRes(R.drawable.ic_setting_page);
        item.setTitle(context.getResources().getString(R.string.setting_page_title));
        settingItems.add(item);

        item = SettingItem.create(null, ItemType.CLICK_ONLY, R.id.setting_about);
        item.setIconRes(R.drawable.ic_setting_about);
        item.setClickListener(mOnItemClickListener);
        item.setTitle(context.getResources().getString(R.string.setting_about_title));
        settingItems.add(item);


        return settingItems;
    }
}

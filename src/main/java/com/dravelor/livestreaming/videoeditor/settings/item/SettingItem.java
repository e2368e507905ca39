/*
 * Describes one settings row: a fixed store key, row type and view id, plus an optional title,
 * subtitle, hint, icon and listeners, all set through chained setters. The on/off value is not
 * kept in the object. It is read from SettingsStore on each isOn call, so a new call picks up
 * changes made elsewhere, as ToggleListDialog relies on when it refreshes its switches.
 */
package com.dravelor.livestreaming.videoeditor.settings.item;

import android.view.View;

import androidx.annotation.IdRes;

import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;

public class SettingItem {

    private final ItemType type;
    private final String key;

    /**
     * Used as the row's view id and, in ToggleListDialog, also as the switch's action id.
     */
    @IdRes
    private final int viewId;
    private String title;
    private String subtitle;
    private String hint;
    private int iconRes;
    /**
     * Used when the key has no stored value. It is false unless createChecked supplies a value.
     */
    private boolean defaultOn = false;
    private RecSwitchButton.CheckedChangeListener toggleListener;
    private View.OnClickListener clickListener;

    private SettingItem(String key, ItemType type, int viewId) {
        this.key = key;
        this.type = type;
        this.viewId = viewId;
    }

    private SettingItem(String key, ItemType type, int viewId, boolean defaultOn) {
        this.key = key;
        this.type = type;
        this.viewId = viewId;
        this.defaultOn = defaultOn;
    }

    public static SettingItem create(String key, ItemType type, int viewId) {
        return new SettingItem(key, type, viewId);
    }

    public static SettingItem createChecked(String key, ItemType type, int viewId, boolean defaultOn) {
        return new SettingItem(key, type, viewId, defaultOn);
    }

    /**
     * Only SWITCH_ON_OF items read the store, falling back to defaultOn. List-select and
     * click-only items always report false.
     */
    public boolean isOn() {
        if (type == ItemType.SWITCH_ON_OF)
            return SettingsStore.INSTANCE.getBoolean(key, defaultOn);
        return false;
    }

    public int getViewId() {
        return viewId;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHint() {
        return hint;
    }

    public RecSwitchButton.CheckedChangeListener getToggleListener() {
        return toggleListener;
    }

    public String getTitle() {
        return title;
    }

    public ItemType getType() {
        return type;
    }

    /**
     * Each setter returns this, so a row can be set up in one chain, for example
     * create(...).setTitle(t).setIconRes(r).
     */
    public SettingItem setToggleListener(RecSwitchButton.CheckedChangeListener toggleListener) {
        this.toggleListener = toggleListener;
        return this;
    }

    public SettingItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SettingItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SettingItem setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SettingItem setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public SettingItem setTitle(String title) {
        this.title = title;
        return this;
    }
}

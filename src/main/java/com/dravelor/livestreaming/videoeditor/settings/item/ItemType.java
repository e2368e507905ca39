/*
 * Row kinds. SettingItem.isOn reads a stored value only for SWITCH_ON_OF.
 */
package com.dravelor.livestreaming.videoeditor.settings.item;

public enum ItemType {
    LIST_SELECT,
    SWITCH_ON_OF,
    CLICK_ONLY;
}

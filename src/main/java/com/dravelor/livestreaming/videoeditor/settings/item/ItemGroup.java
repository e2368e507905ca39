/*
 * Groups setting items under a title. create builds an empty group, and addItems appends a list
 * and returns the group so that calls can be chained.
 */
package com.dravelor.livestreaming.videoeditor.settings.item;

import java.util.ArrayList;

public class ItemGroup {

    public String title;

    public ArrayList<SettingItem> items;

    private ItemGroup(String title) {
        this.title = title;
        items = new ArrayList<>();
    }

    public static ItemGroup create(String title) {
        return new ItemGroup(title);
    }

    public ItemGroup addItems(ArrayList<SettingItem> items) {
        this.items.addAll(items);
        return this;
    }
}

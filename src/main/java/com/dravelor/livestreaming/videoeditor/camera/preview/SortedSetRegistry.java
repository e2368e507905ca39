/*
 * Sorts items into groups, one sorted set per Region key. add gives an item to the first existing
 * region that matches it, and returns false if that set already holds an equal item. If no region
 * matches, a new region is built from the item's width and height. Callers read the groups back
 * through the key set and getSet.
 */
package com.dravelor.livestreaming.videoeditor.camera.preview;

import androidx.collection.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortedSetRegistry {

    private final ArrayMap<Region, SortedSet<Item>> groups = new ArrayMap();

    public boolean add(Item item) {
        // This is a linear scan over the regions in the map's iteration order; only the first
        // match receives the item.
        for (Region region : this.groups.keySet()) {
            if (region.matches(item)) {
                SortedSet<Item> items = this.groups.get(region);
                if (items.contains(item)) {
                    return false;
                }
                items.add(item);
                return true;
            }
        }
        SortedSet<Item> treeSet = new TreeSet<>();
        treeSet.add(item);
        this.groups.put(Region.of(item.getWidth(), item.getHeight()), treeSet);
        return true;
    }

    void clear() {
        this.groups.clear();
    }

    Set<Region> getKeys() {
        return this.groups.keySet();
    }

    public void remove(Region key) {
        this.groups.remove(key);
    }

    SortedSet<Item> getSet(Region key) {
        return this.groups.get(key);
    }
}

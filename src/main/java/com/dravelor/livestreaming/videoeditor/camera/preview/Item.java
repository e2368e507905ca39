/*
 * Orders preview sizes by pixel area, breaking ties by width, so a sorted set of Items runs from
 * the smallest frame to the largest; equals and hashCode compare width and height exactly.
 */
package com.dravelor.livestreaming.videoeditor.camera.preview;

/**
 * A camera preview size, ordered by area.
 */
public class Item implements Comparable<Item> {

    private final int width;
    private final int height;

    public Item(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(Item other) {
        // Equal areas fall back to width: 1600x900 and 1200x1200 both cover 1,440,000 pixels, and
        // 1200 - 1600 = -400 puts 1200x1200 first.
        int diff = width * height - other.width * other.height;
        return diff != 0 ? diff : width - other.width;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Item)) {
            return false;
        }
        Item other = (Item) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

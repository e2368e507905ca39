/*
 * Reduces a width and height by their greatest common divisor, so every size of one shape maps to
 * the same Region. equals and hashCode compare the reduced pair, which lets a Region key a group
 * of Items.
 */
package com.dravelor.livestreaming.videoeditor.camera.preview;

/**
 * An aspect ratio in lowest terms; it matches every Item of the same shape.
 */
public class Region {

    private final int x;
    private final int y;

    private Region(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    public static Region of(int width, int height) {
        int g = gcd(width, height);
        // 1920x1080 has gcd 120 and gives 16:9; 1280x720 has gcd 80 and gives 16:9 too.
        return new Region(width / g, height / g);
    }

    public boolean matches(Item item) {
        int g = gcd(item.getWidth(), item.getHeight());
        // The item is reduced the same way, so 640x480 matches the Region of 1440x1080, since both
        // are 4:3.
        return x == item.getWidth() / g && y == item.getHeight() / g;
    }

    public float toFloat() {
        return (float) x / y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) {
            return false;
        }
        Region other = (Region) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // x's two 16-bit halves are swapped before mixing with y, so 4:3 and 3:4 hash differently.
        return y ^ ((x << 16) | (x >>> 16));
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}

/*
 * Holds a mutable circle: centre coordinates x and y and a radius, all floats defaulting to zero
 * and reached only through plain getters and setters.
 */
package com.dravelor.livestreaming.videoeditor.ui.guide.indicator;

public class IndicatorPoint {
    private float x;
    private float y;
    private float radius;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

}

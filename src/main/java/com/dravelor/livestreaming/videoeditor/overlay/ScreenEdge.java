/*
 * Names the two side edges of the screen, left and right.
 */
package com.dravelor.livestreaming.videoeditor.overlay;

public enum ScreenEdge {
    LEFT_EDGE,
    RIGHT_EDGE
}

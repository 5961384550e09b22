// Stand-in for the Wine container engine's X screen description (com.caltania.xserver.ScreenInfo),
// which is not part of this project.
package com.caltania.xserver;

/** The X screen's size in pixels. */
public class ScreenInfo {
    public final int width;
    public final int height;

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

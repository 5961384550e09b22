// Stand-in for the Wine container engine's X window (com.caltania.xserver.Window), which is not part of
// this project: a window's class name, which names the program that owns it.
package com.caltania.xserver;

/** A top-level window of the X server. */
public class Window {
    private final String className;

    public Window(String className) {
        this.className = className;
    }

    /** The window's class: the file name of the Windows program that shows it ("game.exe"). */
    public String getClassName() {
        return className;
    }
}

// Stand-in for the Wine container engine's X pointer (com.caltania.xserver.Pointer), which is not part
// of this project: its button names.
package com.caltania.xserver;

/** The X server's pointer. */
public class Pointer {
    /** The pointer buttons, scroll directions included. */
    public enum Button {
        BUTTON_LEFT, BUTTON_MIDDLE, BUTTON_RIGHT, BUTTON_SCROLL_UP, BUTTON_SCROLL_DOWN,
        BUTTON_SCROLL_CLICK_LEFT, BUTTON_SCROLL_CLICK_RIGHT
    }
}

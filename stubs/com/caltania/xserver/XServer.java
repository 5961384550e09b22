// Stand-in for the Wine container engine's X server (com.caltania.xserver.XServer), which is not part
// of this project. No X server runs here; only its input-sink interface is kept.
package com.caltania.xserver;

/** The X server the game's windows are shown by: not run in this stand-in. */
public class XServer {
    /** Receives the input the X server would send on. */
    public interface InputEventSink {
        void pointerMove(int x, int y);

        void pointerMoveDelta(int dx, int dy);

        void pointerButton(Pointer.Button button, boolean pressed);

        void keyPress(XKeycode keycode, int keyState);

        void keyRelease(XKeycode keycode);
    }
}

// Stand-in for the Wine container engine's X server (com.caltania.xserver.XServer), which is not part
// of this project. No X server runs here: it keeps its input-sink interface and tells its listeners of
// the windows that the program launcher maps (one empty window a started program).
package com.caltania.xserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The X server the game's windows are shown by: not run in this stand-in. */
public class XServer {
    /** Told when a top-level window shows or goes. */
    public interface OnWindowModificationListener {
        void onMapWindow(Window window);

        void onUnmapWindow(Window window);
    }

    private final List<OnWindowModificationListener> listeners = new CopyOnWriteArrayList<>();

    public void addOnWindowModificationListener(OnWindowModificationListener listener) {
        listeners.add(listener);
    }

    public void removeOnWindowModificationListener(OnWindowModificationListener listener) {
        listeners.remove(listener);
    }

    /** Shows [window]: the listeners hear of it. */
    public void mapWindow(Window window) {
        for (OnWindowModificationListener listener : listeners) listener.onMapWindow(window);
    }

    /** Takes [window] away: the listeners hear of it. */
    public void unmapWindow(Window window) {
        for (OnWindowModificationListener listener : listeners) listener.onUnmapWindow(window);
    }

    /** Receives the input the X server would send on. */
    public interface InputEventSink {
        void pointerMove(int x, int y);

        void pointerMoveDelta(int dx, int dy);

        void pointerButton(Pointer.Button button, boolean pressed);

        void keyPress(XKeycode keycode, int keyState);

        void keyRelease(XKeycode keycode);
    }
}

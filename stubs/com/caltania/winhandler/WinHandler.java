// Stand-in for the Wine container engine's Windows-side handler (com.caltania.winhandler.WinHandler),
// which is not part of this project. No Windows program runs here: there is no active handler, a
// process list is empty and affinity changes do nothing.
package com.caltania.winhandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Talks to the Windows processes of the running container: there are none in this stand-in. */
public class WinHandler {
    private static volatile WinHandler activeInstance;

    private final List<OnGetProcessInfoListener> observers = new CopyOnWriteArrayList<>();

    /** The handler of the running container, or null when none runs (always, here). */
    public static WinHandler getActiveInstance() {
        return activeInstance;
    }

    public void addProcessInfoObserver(OnGetProcessInfoListener listener) {
        observers.add(listener);
    }

    public void removeProcessInfoObserver(OnGetProcessInfoListener listener) {
        observers.remove(listener);
    }

    /** Asks for the process list; the observers get an empty one. */
    public void listProcesses() {
        for (OnGetProcessInfoListener observer : observers) observer.onGetProcessInfo(0, 0, null);
    }

    /** Pins a process to the CPUs of [mask]: there is no process to pin here. */
    public void setProcessAffinity(int pid, int mask) {}
}

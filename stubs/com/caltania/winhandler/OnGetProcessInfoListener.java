// Stand-in for the Wine container engine's process-list callback
// (com.caltania.winhandler.OnGetProcessInfoListener), which is not part of this project.
package com.caltania.winhandler;

/** Receives a process list one entry at a time; an empty list comes as count 0 and no process. */
public interface OnGetProcessInfoListener {
    void onGetProcessInfo(int index, int count, ProcessInfo processInfo);
}

// Stand-in for the Wine container engine's Windows process record (com.caltania.winhandler.ProcessInfo),
// which is not part of this project.
package com.caltania.winhandler;

/** One Windows process as the Wine side reports it. */
public class ProcessInfo {
    public final int pid;
    public final String name;
    public final int affinityMask;
    public final boolean wow64Process;

    public ProcessInfo(int pid, String name, int affinityMask, boolean wow64Process) {
        this.pid = pid;
        this.name = name;
        this.affinityMask = affinityMask;
        this.wow64Process = wow64Process;
    }
}

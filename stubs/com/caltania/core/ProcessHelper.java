// Stand-in for the Wine container engine's process helper (com.caltania.core.ProcessHelper), which is
// not part of this project. No Wine process runs here, so the list is always empty.
package com.caltania.core;

import java.util.Collections;
import java.util.List;

/** Wine processes of the running session. */
public final class ProcessHelper {
    private ProcessHelper() {}

    /** The names of the running Wine processes: none, since this stand-in runs no Windows program. */
    public static List<String> listRunningWineProcesses() {
        return Collections.emptyList();
    }
}

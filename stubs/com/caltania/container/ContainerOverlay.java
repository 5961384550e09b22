// Stand-in for the Wine container engine's overlay helper (com.caltania.container.ContainerOverlay),
// which is not part of this project. There are no overlay mounts here, so a host path is its own
// canonical path.
package com.caltania.container;

import java.io.File;
import java.io.IOException;

/** Host paths of a container's files. */
public final class ContainerOverlay {
    private ContainerOverlay() {}

    /** The canonical host path of [file], or its absolute path when it cannot be resolved. */
    public static String canonicalHostPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}

// Stands in for the native fast tree delete (a JNI library that is not part of this project):
// the same work done with the JVM's own recursive delete.
package app.jalmetra.service.download

import java.io.File

object NativeTreeDelete {
    /** Deletes [dir] and everything under it; links are removed, not followed. */
    fun deleteTreeFast(dir: File): Boolean = dir.deleteRecursively()
}

package app.jalmetra.utils

import app.jalmetra.enums.Marker
import java.io.File
import timber.log.Timber

/**
 * Reads and writes the empty [Marker] files that record a step's state in a folder.
 */
object MarkerUtils {
    fun hasMarker(path: String, marker: Marker): Boolean = File(path, marker.fileName).exists()

    /** Creates the marker (and its folder); true when it stands afterwards. */
    fun addMarker(path: String, marker: Marker): Boolean {
        val file = File(path, marker.fileName)
        return try {
            file.parentFile?.mkdirs()
            file.createNewFile() || file.exists()
        } catch (e: Exception) {
            Timber.tag("MarkerUtils").w(e, "Could not add ${marker.fileName} in $path")
            false
        }
    }

    /** Deletes the marker; true when it is gone afterwards (also when it never existed). */
    fun removeMarker(path: String, marker: Marker): Boolean {
        val file = File(path, marker.fileName)
        return !file.exists() || file.delete()
    }
}

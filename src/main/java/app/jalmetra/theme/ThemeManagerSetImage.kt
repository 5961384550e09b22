/*
 * Copies a picked image into the theme's state directory without holding the mutex, then under the
 * lock replaces the component's entry in the images map, deletes the old file, saves and
 * recomputes.
 */
package app.jalmetra.theme

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.withLock

/** Assign (or clear, when [uri] is null) the file a custom spec image element draws. */
internal suspend fun ThemeManager.setImage(id: String, uri: Uri?, key: String) {
    val component = mutex.withLock { component(id, key, "image-picker") }
    val dir = stateDir(id)
    val stored = if (uri != null) {
        dir.mkdirs()
        val ext = when (appContext.contentResolver.getType(uri)) {
            "image/png" -> "png"; "image/jpeg" -> "jpg"
            "image/webp" -> "webp"; "image/gif" -> "gif"
            else -> "img"
        }
        // toUInt keeps a negative hash from putting a minus sign into the file name.
        val slug = component.key.hashCode().toUInt().toString(16)
        // The timestamp gives each pick a new file name, so the old file can be deleted separately
        // below.
        val name = "img-${slug}-${System.currentTimeMillis()}.$ext"
        val out = File(dir, name)
        // A null stream throws before the entry is touched.
        appContext.contentResolver.openInputStream(uri)?.use { copyCapped(it, out, 20L * 1024 * 1024) }
            ?: throw IOException("Cannot read the selected image")
        name
    } else null

    mutex.withLock {
        val entry = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No theme $id")
        // Runs for both assign and clear, so the previous file is always removed.
        entry.images.remove(component.key)?.let { File(dir, it).delete() }
        if (stored != null) entry.images[component.key] = stored
        saveLocked()
        recomputeLocked()
    }
}

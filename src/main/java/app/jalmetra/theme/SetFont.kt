/*
 * Installs or clears a theme component's font: a picked file is copied and checked outside the
 * lock, then under the lock the old file is dropped, the new name recorded and state saved and
 * recomputed.
 */
package app.jalmetra.theme

import android.net.Uri

import java.io.File
import java.io.IOException

import kotlinx.coroutines.sync.withLock

suspend fun ThemeManager.setFont(id: String, uri: Uri?, key: String) {
    // The component is resolved first because its key names both the file and the fonts slot.
    val component = mutex.withLock { component(id, key, "font-picker") }
    val dir = stateDir(id)
    var installed: String? = null
    if (uri != null) {
        dir.mkdirs()
        // font-<key hash>-<time>: every pick gets a new file name.
        val stem = "font-${component.key.hashCode().toUInt().toString(16)}-${System.currentTimeMillis()}"
        val staged = File(dir, "$stem.tmp")
        try {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw IOException("Cannot read the selected font")
            // At most 8 MiB are copied.
            input.use { copyCapped(it, staged, 8L * 1024 * 1024) }
            val ext = RemoteFonts.fontExt(staged.readBytes())
                ?: throw IOException("Not a TrueType, OpenType, WOFF or WOFF2 font")
            installed = "$stem.$ext"
            if (!staged.renameTo(File(dir, installed))) throw IOException("Cannot save the font")
        } finally {
            // This runs on every path; after a successful rename the temp file no longer exists,
            // so it only cleans up failures.
            staged.delete()
        }
    }
    mutex.withLock {
        val entry = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No theme $id")
        // The old file is deleted even when nothing new was installed, so a null uri clears the
        // font.
        entry.fonts.remove(component.key)?.let { File(dir, it).delete() }
        installed?.let { entry.fonts[component.key] = it }
        saveLocked()
        recomputeLocked()
    }
}

package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

suspend fun ThemeManager.setEnabled(id: String, enabled: Boolean) {
    // The class map is fetched outside the lock and only when enabling; it is
    // committed together with the enabled flag so the recompute sees it.
    val map = if (enabled) {
        // No fetch when a custom entry holds this id.
        val manifest = mutex.withLock { manifests[id]?.takeIf { entries.none { it.id == id && it.custom } } }
        // Fetched outside the lock, so the entry may vanish before commit.
        manifest?.let { fetchClassMapIfNeeded(themeDir(id), it, true) }
    } else null
    mutex.withLock {
        // Looked up again because entries may have changed during the fetch.
        val entry = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No theme $id")
        entry.enabled = enabled
        // Disabling leaves the current class map untouched.
        map?.let { classMap = it }
        saveLocked()
        recomputeLocked()
    }
}

package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/**
 * Create a custom theme — a new entry started from the built-in manifest. Returns the new theme.
 */
internal suspend fun ThemeManager.createCustom(name: String): InstalledTheme {
    // A null from customName is rejected before the mutex is taken.
    val displayName = customName(name) ?: throw IllegalArgumentException("The theme needs a name")
    return mutex.withLock {
        // An id is taken if an entry already uses it (case-insensitive) or it has files on disk.
        fun taken(themeId: String): Boolean =
            entries.any { it.id.equals(themeId, ignoreCase = true) } ||
                themeDir(themeId).exists() || stateDir(themeId).exists()

        // Find a unique id.
        var n = 2
        // Suffixes start at 2 and take the first free one. If -2 and -3 are taken, the id ends in
        // -4. Leftover directories count as taken.
        while (true) {
            val candidate = "builtin-custom-" + n
            if (!taken(candidate)) break
            n++
        }
        val id = "builtin-custom-" + n

        // Start from the built-in manifest.
        manifests[id] = builtInManifest

        entries.add(0, ThemeManager.Entry(id, enabled = false, custom = true, name = displayName))
        saveLocked()
        // Rebuild the theme list so the new theme can be returned.
        recomputeLocked()
        // This lookup happens inside the lock, after recompute, so the new entry is present.
        _themes.value.first { it.id == id }
    }
}

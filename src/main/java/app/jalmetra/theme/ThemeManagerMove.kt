package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/** Moves a theme one slot up or down, never across the boundary between presets and imports. */
internal suspend fun themeManagerMove(up: Boolean, id: String) {
    ThemeManager.mutex.withLock {
        val entries = ThemeManager.entries
        val i = entries.indexOfFirst { it.id == id }
        val j = if (up) i - 1 else i + 1
        // Does nothing for an unknown id, a slot past either end, or a neighbour across the
        // preset/import boundary.
        if (i < 0 || j !in entries.indices || entries[i].custom != entries[j].custom) return@withLock
        // Swaps the two slots.
        entries[i] = entries[j].also { entries[j] = entries[i] }
        ThemeManager.saveLocked()
        ThemeManager.recomputeLocked()
    }
}

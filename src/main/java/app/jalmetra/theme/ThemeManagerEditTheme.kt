package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/** Applies [block] to the entry with [id], then saves and recomputes. */
internal suspend fun ThemeManager.edit(id: String, block: ThemeManager.Entry.() -> Unit) = mutex.withLock {
    // An unknown id throws before block runs, so nothing is saved or recomputed.
    val entry = entries.find { it.id == id } ?: throw IllegalArgumentException("No theme $id")
    entry.block()
    saveLocked()
    recomputeLocked()
}

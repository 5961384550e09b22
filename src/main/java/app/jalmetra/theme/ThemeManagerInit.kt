package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Loads saved theme state and imported themes. [ThemeManager.ready] completes when done,
 * even if loading fails, so callers that need the correct theme can suspend-await it.
 */
internal suspend fun themeManagerInit() {
    try {
        if (ThemeManager.root.isDirectory) {
            ThemeManager.mutex.withLock { ThemeManager.startLocked() }
        }
    } catch (e: Exception) {
        Timber.e(e, "ThemeManager: load failed")
    } finally {
        // Completed in finally so callers awaiting ready never hang, even with no theme directory
        // or a failed load.
        ThemeManager.ready.complete(Unit)
    }
    // Best-effort: fill in the class map for themes that lack one.
    ThemeManager.fetchMissingClassMap()
}

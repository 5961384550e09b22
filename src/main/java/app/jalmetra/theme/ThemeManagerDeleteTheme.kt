/*
 * Under the mutex, removes a theme's entry, manifest and three directories, clears the loader
 * cache, then saves and recomputes.
 */
package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

internal suspend fun ThemeManager.delete(id: String) = mutex.withLock {
    entries.removeAll { it.id == id }
    manifests.remove(id)
    themeDir(id).deleteRecursively()
    stateDir(id).deleteRecursively()
    remoteDir(id).deleteRecursively()
    ThemeLoader.clearCache()
    saveLocked()
    recomputeLocked()
}

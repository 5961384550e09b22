package app.jalmetra.theme

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/** Downloads and applies a store theme, then installs the themes it requires
 *  (without applying them) that are not installed yet. */
internal suspend fun themeManagerInstallFromStore(theme: StoreTheme): InstalledTheme {
    // Fetch the full record so the theme's dependencies resolve.
    val record = try {
        ThemeStoreClient.details(theme.id)
    } catch (e: IOException) {
        // The theme can still be installed, just not its declared dependencies.
        Timber.w(e, "ThemeManager: store record of ${theme.id} unavailable")
        null
    }
    // The parent is applied. If the record fetch failed, the plain store listing is used instead.
    val e = ThemeManager.downloadAndInstall(record?.first ?: theme, true)
    val deps = record?.second.orEmpty()
    // Dependencies are installed but never applied.
    // Best-effort: a dependency failing to install must not fail the parent.
    for (dep in deps) {
        // Checked by name, so dependencies already present are skipped, including ones installed
        // earlier in this loop.
        val have = ThemeManager.mutex.withLock { ThemeManager.findByName(dep.name) != null }
        if (have) continue
        try {
            val full = ThemeStoreClient.details(dep.id)
            // A null details result falls back to the listing's own dependency entry.
            ThemeManager.downloadAndInstall(full?.first ?: dep, false)
        } catch (ex: CancellationException) {
            // Cancellation must propagate.
            throw ex
        } catch (ex: Exception) {
            Timber.w(ex, "ThemeManager: dependency ${dep.name} failed to install")
        }
    }
    return ThemeManager._themes.value.find { it.id == e.id } ?: e
}

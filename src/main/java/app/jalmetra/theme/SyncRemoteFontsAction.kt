package app.jalmetra.theme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * Mirrors the remote fonts referenced by the theme's sheets into the theme's remote directory and
 * prunes cached fonts nothing references anymore. Best-effort: failures are logged, not thrown.
 *
 * When the mirror changed, the themes are recomputed once no game is running.
 */
internal class SyncRemoteFontsAction(private val id: String) {
    suspend fun invoke() {
        try {
            // Lock order is remoteMutex, then mutex. The main mutex is held only to snapshot the
            // sheets and installed CSS, so the sync below runs without it.
            val changed = ThemeManager.remoteMutex.withLock {
                val (sheets, installedCss) = ThemeManager.mutex.withLock {
                    // A return inside the lock leaves invoke, so a removed theme or one without a
                    // unit syncs nothing.
                    val entry = ThemeManager.entries.find { it.id == id } ?: return
                    val unit = ThemeManager.unitOf(entry) ?: return
                    ThemeLoader.sheets(unit, ThemeManager.assets()).map { it.sheet } to
                        ThemeManager.cssFilesOf(ThemeManager.themeDir(id))
                }
                val fontsDir = ThemeManager.remoteDir(id)
                // With no directory yet and no remote fonts referenced, nothing is created or
                // pruned.
                if (!fontsDir.exists() && RemoteFonts.referenced(sheets, fontsDir).isEmpty()) {
                    false
                } else {
                    ThemeManager.remoteFonts.sync(sheets, fontsDir)
                        .also {
                            // Drop cached fonts that neither the installed CSS nor the sheets reference.
                            RemoteFonts.prune(fontsDir, RemoteFonts.referenced(installedCss + sheets, fontsDir))
                        }
                }
            }
            if (!changed) return
            ThemeManager.gameRunning.first(syncRemoteFontsCheck)
            ThemeManager.mutex.withLock { ThemeManager.recomputeLocked() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: remote fonts of $id failed")
        }
    }
}

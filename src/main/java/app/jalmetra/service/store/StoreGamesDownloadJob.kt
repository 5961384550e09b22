/*
 * Runs one store game install as a suspend job: it waits for any earlier download of the same
 * game, records the install folder, lets the store adapter install into it, swaps the in-progress
 * marker for the complete marker and saves size and installed version. On success it marks the
 * progress full, shows a snackbar, emits an install-status event and unregisters the download.
 * Cancellation only marks the info inactive. Other failures remove the download, and an
 * UnsupportedOperationException also flags the game unsupported. The finally block runs in every
 * case, dropping the download entry, emitting a not-downloading event and letting the service stop
 * when idle.
 */
package app.jalmetra.service.store

import android.content.Context

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.enums.Marker
import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.MarkerUtils
import app.jalmetra.utils.StorageUtils

import java.io.File
import java.util.concurrent.CancellationException

import timber.log.Timber

internal suspend fun downloadJob(
    previous: DownloadInfo?,
    game: StoreGame,
    dir: File,
    adapter: StoreAdapter,
    context: Context,
    info: DownloadInfo,
    appId: Int,
    localized: Context,
    source: GameSource,
) {
    try {
        // Waits on the earlier download, if one is passed, with a 60_000L limit before the folder
        // is touched.
        previous?.awaitCompletion(60_000L)
        if (game.installPath != dir.path) {
            StoreGames.dao().update(game.copy(installPath = dir.path))
        }
        val installedExe = adapter.install(context, game, dir, info)
        MarkerUtils.removeMarker(dir.path, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        MarkerUtils.addMarker(dir.path, Marker.DOWNLOAD_COMPLETE_MARKER)
        val sizeBytes = StorageUtils.getFolderSize(dir.path)
        // Re-reads the row by appId so fields changed during the install are kept, falling back to
        // the passed-in game when no row is found.
        val base = StoreGames.game(appId) ?: game
        StoreGames.dao().update(
            base.copy(
                isInstalled = true,
                installPath = dir.path,
                installSize = sizeBytes,
                installedVersion = installedExe,
            )
        )
        info.setProgress(1f)
        info.setActive(false)
        info.emitProgressChange()
        SnackbarManager.show(localized.getString(R.string.library_download_completed, game.title))
        PluviaApp.events.emitJava(AndroidEvent.LibraryInstallStatusChanged(appId, source))
        GameDownloadService.unregisterDownload(context, source, appId.toString())
    } catch (_: CancellationException) {
        Timber.tag("StoreGames").i("Download of ${game.title} stopped")
        info.setActive(false)
    } catch (e: Exception) {
        Timber.tag("StoreGames").e(e, "Download of ${game.title} failed")
        info.setActive(false)
        GameDownloadService.removeDownload(context, source, appId.toString())
        if (e is UnsupportedOperationException) {
            MarkerUtils.removeMarker(dir.path, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            StoreGames.markUnsupported(appId, e.message ?: "unsupported")
            SnackbarManager.show(
                localized.getString(R.string.store_install_unsupported, adapter.displayName),
            )
        } else {
            SnackbarManager.show(
                localized.getString(
                    R.string.manifest_download_failed,
                    e.message ?: e::class.java.simpleName,
                )
            )
        }
    } finally {
        // The two-argument remove drops the entry only while it still maps to this info, so a
        // newer download for the same appId is kept.
        StoreGames.downloads.remove(appId, info)
        PluviaApp.events.emitJava(AndroidEvent.DownloadStatusChanged(appId, downloading = false))
        StoreDownloadService.stopIfIdle(context)
    }
}

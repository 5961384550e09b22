/*
 * Deletes the download-in-progress marker from an Epic game's install directory, and returns null
 * if the service instance, its manager or the game is missing.
 */
package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.enums.Marker
import app.jalmetra.utils.MarkerUtils

/**
 * Removes the download-in-progress marker file from the game's install directory.
 */
suspend fun EpicService.Companion.cleanupDownloadMarker(appId: Int, context: Context): Boolean? {
    val instance = instance ?: return null
    val epicManager = instance.epicManager ?: return null
    val game = epicManager.getGameById(appId) ?: return null
    // An empty stored install path falls back to one built from the game's appName.
    val gameInstallPath = game.installPath.ifEmpty {
        EpicConstants.getGameInstallPath(context, game.appName)
    }
    return MarkerUtils.removeMarker(gameInstallPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
}

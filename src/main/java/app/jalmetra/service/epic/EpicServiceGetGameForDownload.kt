package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame

/**
 * Looks up an Epic game by app ID for download.
 */
suspend fun EpicService.Companion.getGameForDownload(instance: EpicService, appId: Int): EpicGame? {
    // Null when no game matches; uses the passed instance, not the companion's.
    return instance.epicManager.getGameById(appId)
}

package app.jalmetra.service.store

import app.jalmetra.service.ea.EaInstallerData
import timber.log.Timber

/**
 * Begin mirroring the database into [StoreGames].
 */
internal suspend fun attachStoreGames() {
    // Clear EA install refusals listed in [EaInstallerData.RETIRED_REFUSALS]. Awaited,
    // so it lands before the observer below reads the table.
    runCatching {
        // A failure only logs a warning, and mirroring still starts below.
        StoreGames.dao().clearUnsupportedReasons(
            "EA",
            EaInstallerData.RETIRED_REFUSALS,
        )
    }.onFailure { Timber.tag("StoreGames").w(it, "Could not clear retired install refusals") }
    // Each emitted list replaces the whole mirror.
    StoreGames.dao().observeAll().collect(AttachCollector)
}

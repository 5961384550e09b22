package app.jalmetra.service.store

import android.content.Context
import app.jalmetra.data.isUpdatePending
import timber.log.Timber
import java.util.concurrent.CancellationException

/**
 * Re-check one installed game's latest version against its store, throttled to once
 * every 10 minutes per app. Returns whether an update is pending.
 */
internal suspend fun performUpdateCheck(appId: Int, context: Context): Boolean {
    val game = StoreGames.game(appId) ?: return false
    if (!game.isInstalled) return false

    val now = System.currentTimeMillis()
    val last = StoreGames.updateCheckedAt[appId]
    if (last != null && now - last < 10 * 60 * 1000L) return game.isUpdatePending()
    // Stamped before the fetch, so a failed or null lookup still waits out the 10 minutes.
    StoreGames.updateCheckedAt[appId] = now

    val latest = runCatching { StoreGames.adapter(game)?.latestVersion(context, game) }
        .getOrElse { t ->
            if (t is CancellationException) throw t
            Timber.tag("StoreGames").w(t, "Update check failed for ${game.title}")
            null
        } ?: return game.isUpdatePending()

    val updated = game.copy(latestVersion = latest)
    // Written only on change; the answer comes from the copy either way.
    if (latest != game.latestVersion) StoreGames.dao().update(updated)
    return updated.isUpdatePending()
}

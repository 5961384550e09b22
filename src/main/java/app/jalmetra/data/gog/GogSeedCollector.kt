/*
 * Builds one flat list of OwnedGameRef from Steam, GOG, Epic, Amazon and scanned custom games,
 * appended in that order with no deduplication across sources. A play-history snapshot is read
 * first. It supplies last-played times for Steam entries, keyed "STEAM_<appId>", and for custom
 * games, keyed by their raw app id. Each source call is wrapped in runCatching, so a source that
 * throws adds nothing while the others still contribute.
 */
package app.jalmetra.data.gog

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CustomGameScanner
import kotlinx.coroutines.flow.first

/**
 * Collects owned-game references from every platform's library and from custom games.
 */
object GogSeedCollector {

    suspend fun collect(
        context: Context,
        playHistory: LibraryPlayHistoryDao,
        gogDao: GOGGameDao,
        epicDao: EpicGameDao,
        amazonDao: AmazonGameDao,
    ): List<OwnedGameRef> {
        val out = mutableListOf<OwnedGameRef>()

        // Snapshot of play history for last-played lookups.
        val lastPlayedByKey = mutableMapOf<String, Long>()
        // first() takes only the current emission of the flow; if an appId repeats, the later row
        // overwrites the earlier one.
        playHistory.getAll().first().forEach { ph ->
            lastPlayedByKey[ph.appId] = ph.lastPlayed
        }

        // Steam.
        val steamId = PrefManager.steamUserSteamId64
        // A stored ID of zero skips the Steam block entirely.
        if (steamId != 0L) {
            // A thrown exception becomes null here, so Steam then adds no entries.
            runCatching { SteamService.getOwnedGames(steamId) }.getOrNull()?.forEach { owned ->
                val iconUrl = owned.imgIconUrl.takeIf { it.isNotBlank() }?.let {
                    "https://cdn.cloudflare.steamstatic.com/steamcommunity/public/images/apps/${owned.appId}/$it.jpg"
                }
                // Play history wins for last-played; otherwise rtimeLastPlayed is treated as
                // seconds and scaled to milliseconds, e.g. 1700000000 becomes 1700000000000.
                out.add(
                    OwnedGameRef(
                        displayName = owned.name,
                        steamAppId = owned.appId,
                        playtimeMinutes = owned.playtimeForever,
                        lastPlayedMs = lastPlayedByKey["STEAM_${owned.appId}"] ?: (owned.rtimeLastPlayed * 1000L),
                        iconUrl = iconUrl,
                    ),
                )
            }
        }

        // GOG.
        runCatching { gogDao.getAllAsList() }.getOrNull()?.forEach { game ->
            out.add(
                OwnedGameRef(
                    displayName = game.title,
                    gogId = game.id,
                    playtimeMinutes = game.playTime,
                    lastPlayedMs = game.lastPlayed,
                    iconUrl = game.iconUrl.takeIf { it.isNotBlank() },
                ),
            )
        }

        // Epic.
        runCatching { epicDao.getAllAsList() }.getOrNull()?.forEach { game ->
            out.add(
                OwnedGameRef(
                    displayName = game.title,
                    epicNamespace = game.namespace.takeIf { it.isNotBlank() },
                    playtimeMinutes = game.playTime,
                    lastPlayedMs = game.lastPlayed,
                    iconUrl = game.iconUrl.takeIf { it.isNotBlank() },
                ),
            )
        }

        // Amazon.
        runCatching { amazonDao.getAllAsList() }.getOrNull()?.forEach { game ->
            out.add(
                OwnedGameRef(
                    displayName = game.title,
                    playtimeMinutes = game.playTimeMinutes,
                    lastPlayedMs = game.lastPlayed,
                    iconUrl = game.artUrl.takeIf { it.isNotBlank() },
                ),
            )
        }

        // Custom games found by the scanner; last-played comes from play history by app id.
        runCatching { CustomGameScanner.scanAsLibraryItems() }.getOrNull()?.forEach { item ->
            out.add(
                OwnedGameRef(
                    displayName = item.name,
                    lastPlayedMs = lastPlayedByKey[item.appId] ?: 0L,
                ),
            )
        }

        // May be empty if every source fails or returns nothing.
        return out
    }
}

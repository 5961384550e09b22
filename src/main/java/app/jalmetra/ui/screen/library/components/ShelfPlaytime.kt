package app.jalmetra.ui.screen.library.components

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import app.jalmetra.PrefManager
import app.jalmetra.service.SteamService

/**
 * The signed-in Steam account's playtimes for the shelf's subtitles, by Steam app id; null until
 * they have been loaded once.
 */
object ShelfPlaytime {
    /** Minutes played in the last two weeks and in all. */
    data class Playtime(val playtimeTwoWeeks: Int, val playtimeForever: Int)

    private val _byAppId = mutableStateOf<Map<Int, Playtime>?>(null)
    val byAppId: State<Map<Int, Playtime>?> = _byAppId

    /** Loads the playtimes; when no Steam account is signed in or Steam gave none, nothing changes. */
    suspend fun load() {
        val steamId = PrefManager.steamUserSteamId64.takeIf { it != 0L } ?: return
        val owned = SteamService.getOwnedGames(steamId).takeIf { it.isNotEmpty() } ?: return
        _byAppId.value = owned.associate { it.appId to Playtime(it.playtimeTwoWeeks, it.playtimeForever) }
    }
}

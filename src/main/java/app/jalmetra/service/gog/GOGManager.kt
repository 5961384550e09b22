package app.jalmetra.service.gog

import android.content.Context

import app.jalmetra.data.GOGGame
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.enums.AppType
import app.jalmetra.service.gog.api.GOGApiClient

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException

import org.json.JSONObject

import timber.log.Timber

/**
 * The app-wide GOG library: the GOG games kept in the database ([GOGGameDao]). One instance,
 * shared by [GOGService], [GOGDownloadManager] and the screens.
 */
@Singleton
class GOGManager @Inject constructor(
    val gogGameDao: GOGGameDao,
    @ApplicationContext private val context: Context,
) {
    /** The game with this product id, excluded or not; null when the library has none. */
    suspend fun getGameById(gameId: String): GOGGame? = gogGameDao.getById(gameId)

    /**
     * Reads the account's games from GOG into the library: each owned product's details, DLCs and
     * packs kept but excluded from lists. Returns how many products were written.
     */
    suspend fun refreshLibrary(apiClient: GOGApiClient): Result<Int> = runCatching {
        val games = apiClient.getOwnedGameIds().getOrThrow().mapNotNull { id ->
            apiClient.getProductDetails(id)
                .onFailure { if (it is CancellationException) throw it; Timber.tag("GOG").w(it, "No details for GOG product $id") }
                .getOrNull()?.let { toGame(it.json) }
        }
        gogGameDao.upsertPreservingInstallStatus(games)
        Timber.tag("GOG").i("GOG library: ${games.size} product(s)")
        games.size
    }.onFailure { if (it is CancellationException) throw it }

    /** Records [gameId] as installed in [installDir] with [dlcIds]. */
    suspend fun markInstalled(gameId: String, installDir: File, installSize: Long, dlcIds: Set<String>) {
        gogGameDao.updateInstallState(gameId, true, installDir.path, installSize)
        gogGameDao.updateInstalledDlcIds(gameId, dlcIds)
    }

    private fun toGame(json: JSONObject): GOGGame {
        val images = json.optJSONObject("images") ?: JSONObject()
        // GOG gives its image addresses without a scheme ("//images.gog.com/...").
        fun image(name: String) = images.optString(name).let { if (it.startsWith("//")) "https:$it" else it }
        val type = json.optString("game_type", "game")
        return GOGGame(
            id = json.optString("id"),
            title = json.optString("title"),
            slug = json.optString("slug"),
            imageUrl = image("logo2x"),
            iconUrl = image("icon"),
            backgroundUrl = image("background"),
            description = json.optJSONObject("description")?.optString("lead").orEmpty(),
            releaseDate = json.optString("release_date"),
            type = if (type == "dlc") AppType.DLC else AppType.GAME,
            exclude = type != "game",
            languages = json.optJSONObject("languages")?.keys()?.asSequence()?.toList().orEmpty(),
        )
    }
}

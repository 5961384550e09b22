package app.jalmetra.service.epic

import android.content.Context

import app.jalmetra.data.EpicGame
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.service.gog.HttpStatusException
import app.jalmetra.utils.Net

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * The app-wide Epic library: the Epic games kept in the database ([EpicGameDao]). One instance,
 * shared by [EpicService], [EpicDownloadManager] and [EpicOverlayManager].
 */
@Singleton
class EpicManager @Inject constructor(
    private val epicGameDao: EpicGameDao,
) {
    /** A CDN a manifest's chunks are fetched from: a chunk is at `baseUrl + cloudDir + "/" + path`. */
    data class CdnUrl(val baseUrl: String, val cloudDir: String)

    /** The game (or DLC) with this app id, or null when the library has none. */
    suspend fun getGameById(appId: Int): EpicGame? = epicGameDao.getAllAsList().firstOrNull { it.id == appId }

    suspend fun getInstalledGames(): List<EpicGame> = epicGameDao.getAllAsList().filter { it.isInstalled }

    /** The DLCs whose base game is [appId]. */
    suspend fun getDLCForGame(appId: Int): List<EpicGame> {
        val base = getGameById(appId) ?: return emptyList()
        return epicGameDao.getAllAsList().filter { it.isDLC && it.baseGameAppName == base.appName }
    }

    suspend fun saveGame(game: EpicGame) = epicGameDao.insert(game)

    /**
     * Reads the account's library from Epic: its items, then each one's catalog entry. What this
     * device knows of a game (its id, install state, play time) is kept. Returns how many games
     * were written.
     */
    suspend fun refreshLibrary(context: Context): Result<Int> = runCatching {
        val records = ArrayList<JSONObject>()
        var cursor: String? = null
        do {
            val page = getJson(context, "${EpicConstants.libraryUrl}/library/api/public/items?includeMetadata=true" + (cursor?.let { "&cursor=$it" } ?: ""))
            objects(page.optJSONArray("records")).filterTo(records) { it.optString("appName").isNotEmpty() }
            val next = page.optJSONObject("responseMetadata")?.optString("nextCursor")?.takeIf { it.isNotEmpty() && it != cursor }
            cursor = next
        } while (next != null)
        val appNameOfCatalogId = records.associate { it.optString("catalogItemId") to it.optString("appName") }
        val existing = epicGameDao.getAllAsList().associateBy { it.appName }
        for (record in records) {
            val namespace = record.optString("namespace")
            val catalogId = record.optString("catalogItemId")
            val item = runCatching {
                getJson(context, "${EpicConstants.catalogUrl}/catalog/api/shared/namespace/$namespace/bulk/items?id=$catalogId&includeDLCDetails=true&includeMainGameDetails=true")
                    .getJSONObject(catalogId)
            }.onFailure { if (it is CancellationException) throw it; Timber.tag("Epic").w(it, "No catalog entry for $catalogId") }.getOrNull() ?: continue
            val game = toGame(record.optString("appName"), namespace, catalogId, item, appNameOfCatalogId)
            val local = existing[game.appName]
            epicGameDao.insert(
                if (local == null) game else game.copy(
                    id = local.id,
                    isInstalled = local.isInstalled,
                    installPath = local.installPath,
                    installSize = local.installSize,
                    version = local.version,
                    executable = local.executable,
                    lastPlayed = local.lastPlayed,
                    playTime = local.playTime,
                ),
            )
        }
        Timber.tag("Epic").i("Epic library: ${records.size} item(s)")
        records.size
    }.onFailure { if (it is CancellationException) throw it }

    /** The Epic deployment of a game's catalog item (its `DeploymentId` attribute); null when it names none. */
    suspend fun fetchDeploymentId(context: Context, namespace: String, catalogId: String, appName: String): String? = runCatching {
        getJson(context, "${EpicConstants.catalogUrl}/catalog/api/shared/namespace/$namespace/bulk/items?id=$catalogId")
            .getJSONObject(catalogId).optJSONObject("customAttributes")?.optJSONObject("DeploymentId")?.optString("value")
            ?.takeIf { it.isNotEmpty() }
    }.onFailure { if (it is CancellationException) throw it; Timber.tag("Epic").w(it, "No deployment id for $appName") }.getOrNull()

    /** The Live build's manifest of [game] and the CDNs of its chunks. */
    suspend fun fetchManifest(context: Context, game: EpicGame): Pair<ByteArray, List<CdnUrl>> {
        val element = objects(
            getJson(
                context,
                "${EpicConstants.launcherUrl}/launcher/api/public/assets/v2/platform/Windows/namespace/${game.namespace}" +
                    "/catalogItem/${game.catalogId}/app/${game.appName}/label/Live",
            ).optJSONArray("elements"),
        ).firstOrNull() ?: error("No Live build of ${game.appName}")
        val manifests = objects(element.optJSONArray("manifests"))
        val cdns = manifests.map { manifest ->
            val url = manifest.getString("uri").toHttpUrl()
            CdnUrl("${url.scheme}://${url.host}:${url.port}", url.encodedPath.substringBeforeLast('/'))
        }
        var lastError: Exception? = null
        for (manifest in manifests) {
            val url = manifest.getString("uri").toHttpUrl().newBuilder().apply {
                objects(manifest.optJSONArray("queryParams")).forEach { addQueryParameter(it.optString("name"), it.optString("value")) }
            }.build()
            try {
                return get(url.toString(), null) to cdns
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("No manifest of ${game.appName}")
    }

    private fun toGame(appName: String, namespace: String, catalogId: String, item: JSONObject, appNameOfCatalogId: Map<String, String>): EpicGame {
        val images = objects(item.optJSONArray("keyImages")).associate { it.optString("type") to it.optString("url") }
        val attributes = item.optJSONObject("customAttributes") ?: JSONObject()
        fun attribute(name: String) = attributes.optJSONObject(name)?.optString("value").orEmpty()
        val mainGame = item.optJSONObject("mainGameItem")
        return EpicGame(
            catalogId = catalogId,
            appName = appName,
            title = item.optString("title"),
            namespace = namespace,
            developer = item.optString("developer"),
            description = item.optString("description"),
            artCover = images["DieselGameBox"].orEmpty(),
            artSquare = images["DieselGameBoxTall"] ?: images["Thumbnail"].orEmpty(),
            artLogo = images["DieselGameBoxLogo"].orEmpty(),
            artPortrait = images["DieselGameBoxTall"].orEmpty(),
            canRunOffline = attribute("CanRunOffline") == "true",
            cloudSaveEnabled = attribute("CloudSaveFolder").isNotEmpty(),
            saveFolder = attribute("CloudSaveFolder"),
            thirdPartyManagedApp = attribute("ThirdPartyManagedApp"),
            isEAManaged = attribute("ThirdPartyManagedApp").equals("Origin", true),
            isDLC = mainGame != null,
            baseGameAppName = mainGame?.let { appNameOfCatalogId[it.optString("id")] }.orEmpty(),
            releaseDate = item.optString("creationDate"),
            genres = objects(item.optJSONArray("categories")).map { it.optString("path") },
        )
    }

    private suspend fun getJson(context: Context, url: String): JSONObject =
        JSONObject(String(get(url, EpicAuthManager.getStoredCredentials(context).getOrThrow().accessToken)))

    private suspend fun get(url: String, token: String?): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).apply { token?.let { header("Authorization", "bearer $it") } }.build()
        Net.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code, "Epic request failed: HTTP ${response.code} for ${request.url.encodedPath}")
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    private fun objects(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }
}

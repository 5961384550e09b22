package app.jalmetra.service.gog.api

import android.content.Context

import app.jalmetra.service.gog.GOGAuthManager
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.service.gog.GogProductDownloads
import app.jalmetra.service.gog.HttpStatusException
import app.jalmetra.service.gog.httpClient
import app.jalmetra.service.gog.resolveDownlink

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** A product's details: its title, art and dates, its DLCs ([dlcIds]) and its downloads. */
data class GOGProductDetails(val json: JSONObject) {
    val id: String get() = json.optString("id")
    val title: String get() = json.optString("title")
    val dlcIds: List<String>
        get() = json.optJSONArray("expanded_dlcs")?.let { dlcs -> (0 until dlcs.length()).map { dlcs.getJSONObject(it).optString("id") } }
            .orEmpty()
    val downloads: GogProductDownloads get() = GogProductDownloads.parse(json.optJSONObject("downloads"))
}

/** A product's secure link: the CDN bases its chunks are fetched from, best first. */
data class GOGSecureLink(val urls: List<String>)

/**
 * The client of GOG's web API (builds, secure links, downlinks); manifests it fetches are read by
 * [GOGManifestParser]. Every call carries the signed-in account's token.
 */
@Singleton
class GOGApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val manifestParser: GOGManifestParser,
) {
    /** The ids of the games the account owns. */
    suspend fun getOwnedGameIds(): Result<List<String>> = runCatching {
        val owned = getJson(context, "${GOGConstants.embedUrl}/user/data/games").optJSONArray("owned")
        (0 until (owned?.length() ?: 0)).map { owned!!.get(it).toString() }
    }

    suspend fun getProductDetails(productId: String): Result<GOGProductDetails> =
        getProductDetails(context, productId)

    /** The newest Windows build of [productId] in [generation] and its manifest. */
    suspend fun getBuildManifest(productId: String, generation: Int = 2): Result<GOGBuildManifest> = runCatching {
        val items = getJson(context, "${GOGConstants.contentSystemUrl}/products/$productId/os/windows/builds?generation=$generation")
            .optJSONArray("items")
        val build = (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it) }
            .firstOrNull { it.optInt("generation", generation) == generation }
            ?: throw IllegalStateException("No Windows build of $productId")
        manifestParser.parseBuildManifest(JSONObject(String(GOGManifestParser.inflate(getBytes(context, build.getString("link"))))))
    }

    /** The raw (inflated) JSON of a depot manifest, as the native engine takes it, and its files. */
    suspend fun getDepotManifest(manifestHash: String): Result<Pair<String, List<DepotFile>>> = runCatching {
        val url = "${GOGConstants.cdnUrl}/content-system/v2/meta/${manifestHash.take(2)}/${manifestHash.substring(2, 4)}/$manifestHash"
        val json = String(GOGManifestParser.inflate(getBytes(context, url)))
        json to manifestParser.parseDepotFiles(JSONObject(json))
    }

    /** The CDN bases of [productId]'s chunks under [path]; each `url_format` is filled from its parameters. */
    suspend fun getSecureLink(productId: String, path: String, generation: Int): Result<GOGSecureLink> = runCatching {
        val urls = getJson(
            context,
            "${GOGConstants.contentSystemUrl}/products/$productId/secure_link?generation=$generation&_version=2&path=$path",
        ).optJSONArray("urls")
        GOGSecureLink(
            (0 until (urls?.length() ?: 0)).map { i ->
                val entry = urls!!.getJSONObject(i)
                val parameters = entry.optJSONObject("parameters") ?: JSONObject()
                parameters.keys().asSequence().fold(entry.getString("url_format")) { url, key ->
                    url.replace("{$key}", parameters.get(key).toString())
                }.trimEnd('/')
            },
        )
    }

    companion object {
        suspend fun getProductDetails(context: Context, productId: String): Result<GOGProductDetails> = runCatching {
            GOGProductDetails(getJson(context, "${GOGConstants.apiUrl}/products/$productId?expand=downloads,expanded_dlcs,description"))
        }

        /** The installers and bonus content of [productId]. */
        suspend fun getProductDownloads(context: Context, productId: String): Result<GogProductDownloads> =
            getProductDetails(context, productId).map { it.downloads }

        suspend fun resolveDownlink(context: Context, downlinkUrl: String): Result<JSONObject> =
            resolveDownlink(downlinkUrl, context)

        private suspend fun getJson(context: Context, url: String): JSONObject = JSONObject(String(getBytes(context, url)))

        private suspend fun getBytes(context: Context, url: String): ByteArray = withContext(Dispatchers.IO) {
            val token = GOGAuthManager.getStoredCredentials(context).getOrThrow().accessToken
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code, "GOG request failed: HTTP ${response.code} for ${request.url.encodedPath}")
                response.body?.bytes() ?: ByteArray(0)
            }
        }
    }
}

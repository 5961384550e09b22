package app.jalmetra.mods

import app.jalmetra.api.JalmeTraApi
import app.jalmetra.utils.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The Nexus Mods account that a client speaks for. */
data class NexusUserInfo(val userId: Long, val name: String, val isPremium: Boolean)

data class NexusModInfo(
    val gameDomain: String,
    val modId: Long,
    val name: String,
    val summary: String = "",
    val version: String = "",
    val author: String = "",
    val adultContent: Boolean = false,
)

/** One downloadable file of a mod. */
data class NexusModFile(
    val fileId: Long,
    val name: String,
    val fileName: String,
    val version: String = "",
    val sizeBytes: Long = 0,
    val category: String = "",
    val isPrimary: Boolean = false,
    val uploadedAt: Long = 0,
)

/** The key and expiry that the website puts in a "download with manager" link. */
data class NexusDownloadAuthorization(val key: String, val expires: Long, val userId: Long? = null)

data class NexusDownloadLink(val name: String, val uri: String)

/** A collection on the website: its game and slug, and a revision when the link names one. */
data class NexusCollectionReference(val gameDomain: String, val slug: String, val revision: Int? = null)

/** The collection author's choices that come with its files, such as the plugin load order. */
data class NexusCollectionManifestInfo(val pluginOrder: List<String> = emptyList()) {
    companion object {
        val EMPTY = NexusCollectionManifestInfo()
    }
}

/** One mod file of a collection, at its [position] in the author's list. */
data class NexusCollectionFile(
    val position: Int,
    val gameDomain: String,
    val modId: Long,
    val fileId: Long,
    val modName: String,
    val fileName: String,
    val dependencyModIds: List<Long> = emptyList(),
    val optional: Boolean = false,
    val sizeBytes: Long = 0,
)

/** Nexus Mods links: mod pages, collection pages, and where the website is. */
object NexusLinks {
    const val API_URL_PROPERTY = "jalmetra.nexus.api.url"
    const val USERS_URL_PROPERTY = "jalmetra.nexus.users.url"
    const val WEB_URL_PROPERTY = "jalmetra.nexus.web.url"

    val apiRoot: String get() = JalmeTraApi.serverUrl(API_URL_PROPERTY, "https://api.nexusmods.com")
    val usersRoot: String get() = JalmeTraApi.serverUrl(USERS_URL_PROPERTY, "https://users.nexusmods.com")
    val webRoot: String get() = JalmeTraApi.serverUrl(WEB_URL_PROPERTY, "https://www.nexusmods.com")

    private val MOD = Regex("""(?:^|/)(?:games/)?([A-Za-z0-9_]+)/mods/(\d+)""")
    private val COLLECTION = Regex("""(?:^|/)(?:games/)?([A-Za-z0-9_]+)/collections/([A-Za-z0-9_-]+)(?:/revisions/(\d+))?""")
    private val FILE_ID = Regex("""[?&]file_id=(\d+)""")

    fun parseMod(url: String): NexusModReference? = MOD.find(url.trim())?.let { match ->
        NexusModReference(match.groupValues[1], match.groupValues[2].toLong(), FILE_ID.find(url)?.groupValues?.get(1)?.toLongOrNull())
    }

    fun parseCollection(url: String): NexusCollectionReference? = COLLECTION.find(url.trim())?.let { match ->
        NexusCollectionReference(match.groupValues[1], match.groupValues[2], match.groupValues[3].toIntOrNull())
    }

    /** The file's page on the website, where a free account asks for a manager download link. */
    fun filePage(reference: NexusModReference): String =
        "$webRoot/${reference.gameDomain}/mods/${reference.modId}?tab=files" + (reference.fileId?.let { "&file_id=$it&nmm=1" } ?: "")
}

/**
 * The Nexus Mods web API (version 1 for accounts, mods and download links, version 2's GraphQL
 * for collections), signed in with the connected account's token or else an API key.
 */
class NexusApiClient(
    private val apiKey: String = "",
    private val http: OkHttpClient = Net.http,
) {
    val baseUrl: String get() = "${NexusLinks.apiRoot}/v1"

    /** Request headers for [url], with the account's token (or the API key) when there is one. */
    fun authenticatedRequest(url: String): Request.Builder = Request.Builder().url(url)
        .header("Accept", "application/json")
        .header("Application-Name", "Jalmetra")
        .apply {
            val token = NexusAuthManager.cachedAccessToken()
            when {
                token != null -> header("Authorization", "Bearer $token")
                apiKey.isNotBlank() -> header("apikey", apiKey)
            }
        }

    /** The response body of [request]; an unsuccessful answer is a [NexusApiException] naming [endpoint]. */
    fun execute(request: Request, endpoint: String): String = http.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (response.isSuccessful) return body
        val message = runCatching { JSONObject(body).optString("message") }.getOrNull().orEmpty().ifBlank { "Nexus request $endpoint failed (${response.code})" }
        val reason = when (response.code) {
            401 -> NexusApiErrorReason.AUTHENTICATION
            403 -> if (message.contains("adult", ignoreCase = true)) NexusApiErrorReason.ADULT_CONTENT_BLOCKED else NexusApiErrorReason.FORBIDDEN
            404 -> NexusApiErrorReason.NOT_FOUND
            410 -> NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_EXPIRED
            429 -> NexusApiErrorReason.RATE_LIMITED
            else -> NexusApiErrorReason.OTHER
        }
        throw NexusApiException(
            message, response.code,
            response.header("x-rl-hourly-remaining")?.toIntOrNull(), response.header("x-rl-daily-remaining")?.toIntOrNull(), reason,
        )
    }

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        resolveAccessToken(usingAccessToken = apiKey.isBlank(), apiKeyForAuth = apiKey)
        execute(authenticatedRequest(baseUrl + path).build(), path)
    }

    suspend fun getCurrentUser(): NexusUserInfo {
        val json = JSONObject(get("/users/validate.json"))
        return NexusUserInfo(json.optLong("user_id"), json.optString("name"), json.optBoolean("is_premium"))
    }

    suspend fun getModInfo(gameDomain: String, modId: Long): NexusModInfo {
        val json = JSONObject(get("/games/$gameDomain/mods/$modId.json"))
        return NexusModInfo(
            gameDomain, modId, json.optString("name", "Mod $modId"), json.optString("summary"),
            json.optString("version"), json.optString("author"), json.optBoolean("contains_adult_content"),
        )
    }

    /** The mod's files, main files first, newest first within each category. */
    suspend fun getModFiles(gameDomain: String, modId: Long): List<NexusModFile> {
        val files = JSONObject(get("/games/$gameDomain/mods/$modId/files.json")).optJSONArray("files") ?: JSONArray()
        return (0 until files.length()).mapNotNull { files.optJSONObject(it) }.map { file ->
            NexusModFile(
                fileId = file.optLong("file_id"),
                name = file.optString("name"),
                fileName = file.optString("file_name", file.optString("name")),
                version = file.optString("version"),
                sizeBytes = file.optLong("size_in_bytes", file.optLong("size_kb") * 1024),
                category = file.optString("category_name"),
                isPrimary = file.optBoolean("is_primary"),
                uploadedAt = file.optLong("uploaded_timestamp"),
            )
        }.sortedWith(compareBy<NexusModFile> { it.category != "MAIN" }.thenByDescending { it.uploadedAt })
    }

    /** The collection's files in the author's order (files a mod depends on first). */
    suspend fun getCollection(reference: NexusCollectionReference): NexusCollectionInfo = withContext(Dispatchers.IO) {
        resolveAccessToken(usingAccessToken = apiKey.isBlank(), apiKeyForAuth = apiKey)
        val query = "query(\$slug: String!, \$revision: Int) { collectionRevision(slug: \$slug, revision: \$revision, viewAdultContent: true) " +
            "{ revisionNumber collection { name } modFiles { optional file { fileId name size " +
            "mod { modId name game { domainName } } } } } }"
        val variables = JSONObject().put("slug", reference.slug).put("revision", reference.revision ?: JSONObject.NULL)
        val body = JSONObject().put("query", query).put("variables", variables).toString()
        val path = "/v2/graphql"
        val request = authenticatedRequest(NexusLinks.apiRoot + path).post(body.toRequestBody("application/json".toMediaType())).build()
        val response = JSONObject(execute(request, path))
        val revision = response.optJSONObject("data")?.optJSONObject("collectionRevision")
            ?: throw NexusApiException(response.optJSONArray("errors")?.optJSONObject(0)?.optString("message") ?: "Collection not found", reason = NexusApiErrorReason.NOT_FOUND)
        val modFiles = revision.optJSONArray("modFiles") ?: JSONArray()
        val files = (0 until modFiles.length()).mapNotNull { modFiles.optJSONObject(it) }.mapIndexedNotNull { index, entry ->
            val file = entry.optJSONObject("file") ?: return@mapIndexedNotNull null
            val mod = file.optJSONObject("mod") ?: JSONObject()
            NexusCollectionFile(
                position = index,
                gameDomain = mod.optJSONObject("game")?.optString("domainName") ?: reference.gameDomain,
                modId = mod.optLong("modId"),
                fileId = file.optLong("fileId"),
                modName = mod.optString("name"),
                fileName = file.optString("name"),
                optional = entry.optBoolean("optional"),
                sizeBytes = file.optLong("size"),
            )
        }
        NexusCollectionInfo(
            reference = reference,
            name = revision.optJSONObject("collection")?.optString("name") ?: reference.slug,
            revision = revision.optInt("revisionNumber").takeIf { it > 0 },
            files = NexusCollectionFileOrdering.orderedFiles(files, patchesLast = false),
        )
    }
}

/**
 * The error of a download-link request in terms of what the user can do: a free account needs the
 * website's key, and a key that was given was refused or ran out.
 */
fun NexusApiException.asDownloadLinkError(nxmHasDownloadKey: Boolean, isPremiumAccount: Boolean?): NexusApiException {
    val mapped = when {
        statusCode == 410 -> NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_EXPIRED
        statusCode != 403 || reason == NexusApiErrorReason.ADULT_CONTENT_BLOCKED -> return this
        nxmHasDownloadKey -> NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_INVALID
        isPremiumAccount != true -> NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_REQUIRED
        else -> return this
    }
    return NexusApiException(message.orEmpty(), statusCode, hourlyRemaining, dailyRemaining, mapped, this)
}

package app.jalmetra.theme

import app.jalmetra.api.JalmeTraApi
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Client for the DeckThemes store (api.deckthemes.com). Read-only: listing,
 * detail (with dependencies), blob download, and the Steam class map.
 */
object ThemeStoreClient {
    /** The system property that replaces the store's address, e.g. `http://127.0.0.1:8080`. */
    const val STORE_URL_PROPERTY = "jalmetra.themestore.url"

    // Read on every use, so a run or a test can point the store at this machine.
    private val BASE: String
        get() = JalmeTraApi.serverUrl(STORE_URL_PROPERTY, "https://api.deckthemes.com")
    private const val USER_AGENT = "JalmeTra"

    private fun get(url: String): Request =
        Request.Builder().url(url).header("User-Agent", USER_AGENT).build()

    private fun getText(url: String): String =
        Net.http.newCall(get(url)).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for $url")
            }
            // This return leaves getText from inside use, so the response is still closed. A null
            // body becomes an IOException.
            return response.body?.string() ?: throw IOException("Empty response for $url")
        }

    /**
     * Paginated theme listing, most downloaded first. [query] becomes the
     * `search` parameter when not blank and [page] is 1-based. [filter] is the
     * `filters` parameter.
     */
    fun list(query: String, page: Int, filter: String = "CSS"): StoreList {
        val builder = "$BASE/themes".toHttpUrl().newBuilder()
            .addQueryParameter("page", page.coerceAtLeast(1).toString())
            .addQueryParameter("perPage", "20")
            .addQueryParameter("filters", filter)
            .addQueryParameter("order", "Most Downloaded")
        val trimmed = query.trim()
        // A blank query after trimming adds no search parameter.
        if (trimmed.isNotBlank()) {
            builder.addQueryParameter("search", trimmed)
        }
        return StoreList(parseList(getText(builder.build().toString())))
    }

    /** Parses the `items` array of a listing response. */
    fun parseList(json: String): List<StoreTheme> {
        // A root that is not an object, or a missing items array, gives an empty list. JSON that
        // does not parse still throws.
        val root = Json.parseToJsonElement(json) as? JsonObject ?: return emptyList()
        val items = root["items"] as? JsonArray ?: return emptyList()
        return items.mapNotNull { (it as? JsonObject)?.let(::parseTheme) }
    }

    /** Full detail incl. `dependencies`. */
    fun details(id: String): Pair<StoreTheme, List<StoreTheme>>? {
        // encode strips other characters, so "a/b" requests "ab".
        val raw = Json.parseToJsonElement(getText("$BASE/themes/${encode(id)}")) as? JsonObject ?: return null
        val theme = parseTheme(raw) ?: return null
        val deps = (raw["dependencies"] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.let(::parseTheme) }
            .orEmpty()
        return theme to deps
    }

    /** Downloads a theme blob to [dest], refusing more than 100 MiB. */
    @Throws(IOException::class)
    fun downloadBlob(blobId: String, dest: File) {
        Net.http.newCall(get("$BASE/blobs/${encode(blobId)}")).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} downloading theme")
            }
            val body = response.body ?: throw IOException("Empty download")
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Counted as Long so the running total cannot overflow on large bodies.
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before the write, so the chunk that would pass
                        // 104,857,600 bytes is never written to dest.
                        if (total > 100L * 1024 * 1024) {
                            throw IOException("Theme download is too large")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
    }

    fun fetchClassMap(): SteamClassMap =
        SteamClassMap.reduceStableJson(getText("$BASE/stable.json"))

    /** Keeps only letters, digits, '-' and '_' so the id is safe in a URL path. */
    private fun encode(id: String): String =
        id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    private fun parseTheme(obj: JsonObject): StoreTheme? {
        val id = str(obj, "id") ?: return null
        // displayName wins over name. A theme with neither is dropped, as is one without an id.
        val name = str(obj, "displayName") ?: str(obj, "name") ?: return null
        val author = obj["author"] as? JsonObject
        return StoreTheme(
            id = id,
            name = name,
            author = str(author ?: JsonObject(emptyMap()), "username") ?: str(obj, "specifiedAuthor"),
            version = str(obj, "version"),
            description = str(obj, "description"),
            target = str(obj, "target"),
            downloads = ((obj["download"] as? JsonObject)?.get("downloadCount") as? JsonPrimitive)
                ?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0,
            previewImageUrl = ((obj["images"] as? JsonArray)?.firstOrNull() as? JsonObject)
                ?.let { str(it, "id") }?.let { "$BASE/blobs/$it" },
            downloadBlobId = (obj["download"] as? JsonObject)?.let { str(it, "id") },
            targets = (obj["targets"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        )
    }

    /**
     * Any primitive yields its content, numbers included. JsonNull yields null.
     */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull
}

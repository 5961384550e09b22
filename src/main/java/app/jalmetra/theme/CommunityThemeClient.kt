package app.jalmetra.theme

import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * REST client for the community theme gallery — browse, download, upload,
 * delete, and reporting.
 *
 * Responses come back raw (status + bytes): [Auth.OPTIONAL] calls fall back
 * to an anonymous request when no authorized one was made, and the backend's
 * typed error codes are extracted from any failure body.
 */
class CommunityThemeClient(
    private val transport: Transport,
    private val baseUrl: () -> String,
    private val boundary: () -> String = { "gn-theme-${UUID.randomUUID()}" },
) {

    /** Auth requirement of a call. */
    enum class Auth {
        /** No account involvement: anonymous request. */
        NONE,

        /** Bearer when signed in, anonymous request otherwise. */
        OPTIONAL,

        /** Bearer required: without one the call fails with [CommunityException] "unauthorized". */
        REQUIRED,
    }

    // maxResponseBytes caps how much of the response body the default transport buffers; it
    // defaults to 4 MiB.
    class Request(
        val method: String,
        val url: String,
        val auth: Auth,
        val contentType: String? = null,
        val body: ByteArray? = null,
        val maxResponseBytes: Long = 4 * 1024 * 1024L,
    )

    class Response(val code: Int, val body: ByteArray)

    /** Raw byte transport: how a request goes out, bearer handling included. */
    interface Transport {
        /**
         * Sends the request and returns the response, applying `request.auth`'s
         * bearer handling. Returns null when no authorized request could be
         * made. Non-2xx responses are returned, not thrown: error mapping is
         * this client's business.
         */
        suspend fun send(request: Request): Response?
    }

    /** Upload result: the theme id and the version the backend assigned. */
    data class Upload(val id: String, val version: Int)

    suspend fun list(
        query: String,
        page: Int,
        sort: CommunitySort,
        mine: Boolean,
    ): CommunityPage {
        val parts = mutableListOf<Pair<String, String>>()
        if (query.isNotBlank()) parts.add("q" to query.trim())
        /**
         * Pages start at 1, so 0 or a negative number requests the first page.
         */
        parts.add("page" to page.coerceAtLeast(1).toString())
        parts.add("per_page" to "20")
        parts.add("sort" to if (sort == CommunitySort.NEW) "new" else "popular")
        if (mine) parts.add("mine" to "1")

        /**
         * This local shadows the query parameter. URLEncoder form-encodes each value, so a search
         * for "dark blue" goes out as q=dark+blue.
         */
        val query = parts.joinToString("&") { (k, v) ->
            "$k=${java.net.URLEncoder.encode(v, "UTF-8")}"
        }
        val response = call(
            Request(
                method = "GET",
                url = "${baseUrl()}/api/themes?$query",
                auth = if (mine) Auth.REQUIRED else Auth.OPTIONAL,
            ),
        )
        /**
         * A page without a themes array fails as a "server" error.
         */
        return parsePage(response.body.toString(Charsets.UTF_8))
    }

    /**
     * Downloads the theme zip to [file], allowing responses of up to 16 MB.
     * A not-a-zip body (bad gateway pages and the like) is rejected before
     * it can overwrite [file].
     */
    suspend fun download(id: String, file: File) {
        val response = call(
            Request(
                method = "GET",
                url = "${baseUrl()}/api/themes/${encodeId(id)}/download",
                auth = Auth.OPTIONAL,
                maxResponseBytes = 16 * 1024 * 1024L,
            ),
        )
        val zip = response.body
        // Zip files start with the "PK" signature.
        if (zip.size < 4 || zip[0] != 0x50.toByte() || zip[1] != 0x4B.toByte()) {
            throw CommunityException("server", "Download is not a theme file")
        }
        // The file is written only after the whole body has been read and checked, so a failed or
        // rejected download leaves an existing file unchanged.
        file.writeBytes(zip)
    }

    /** Multipart upload of [meta] and the theme zip. */
    suspend fun upload(meta: JsonObject, zip: ByteArray): Upload {
        // The boundary is read once because the header and the body must use the same value.
        val boundary = boundary()
        val response = call(
            Request(
                method = "POST",
                url = "${baseUrl()}/api/themes",
                auth = Auth.REQUIRED,
                contentType = "multipart/form-data; boundary=$boundary",
                body = multipart(boundary, meta.toString(), zip),
            ),
        )
        val json = parseObject(response.body.toString(Charsets.UTF_8))
        return Upload(
            id = json.stringField("id") ?: throw CommunityException("server", "Upload response has no id"),
            version = json.intField("version") ?: 1,
        )
    }

    /** Fetches the published upload terms; uploads send back their version. */
    suspend fun terms(): CommunityTerms {
        // The terms are fetched without an account so that they can be shown before sign-in.
        val response = call(
            Request(method = "GET", url = "${baseUrl()}/api/themes/terms", auth = Auth.NONE),
        )
        return parseTerms(response.body.toString(Charsets.UTF_8))
    }

    suspend fun delete(id: String) {
        expectNoContent(
            call(
                Request(
                    method = "DELETE",
                    url = "${baseUrl()}/api/themes/${encodeId(id)}",
                    auth = Auth.REQUIRED,
                ),
            ),
        )
    }

    suspend fun report(id: String, reason: String, details: String?) {
        val body = JsonObject(
            mapOf(
                "reason" to JsonPrimitive(reason),
                "details" to (details?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull),
            ),
        )
        expectNoContent(
            call(
                Request(
                    method = "POST",
                    url = "${baseUrl()}/api/themes/${encodeId(id)}/report",
                    auth = Auth.REQUIRED,
                    contentType = "application/json",
                    body = body.toString().toByteArray(Charsets.UTF_8),
                ),
            ),
        )
    }

    private fun expectNoContent(response: Response) {
        // Only 204 counts as success here; a 200 with a body still fails.
        if (response.code != 204) {
            throw CommunityException("server", "Unexpected response ${response.code}")
        }
    }

    /** Default transport: the shared OkHttp client plus the shared bearer flow. */
    object HttpTransport : Transport {
        override suspend fun send(request: Request): Response? {
            // A null body is sent for GET and DELETE. OkHttp rejects a null body for POST, and
            // call maps that failure to "network".
            fun build(b: okhttp3.Request.Builder): okhttp3.Request.Builder = b
                .url(request.url)
                .method(request.method, request.body?.toRequestBody(request.contentType?.toMediaTypeOrNull()))
            // This runs inside use, so the OkHttp response is closed once the capped read finishes
            // or fails.
            fun read(response: okhttp3.Response) = Response(
                code = response.code,
                body = readCapped(response.body!!.byteStream(), request.maxResponseBytes),
            )
            return when (request.auth) {
                Auth.NONE -> sendPlain(::build, ::read)
                Auth.REQUIRED -> AccountApi.sendAuthorized(::build, ::read)
                // When the user is not signed in, sendAuthorized yields null and the request is
                // retried anonymously. A response from the authorized attempt, even a failing one,
                // is used as is.
                Auth.OPTIONAL ->
                    AccountApi.sendAuthorized(::build, ::read) ?: sendPlain(::build, ::read)
            }
        }

        private fun sendPlain(
            build: (okhttp3.Request.Builder) -> okhttp3.Request.Builder,
            read: (okhttp3.Response) -> Response,
        ): Response =
            JalmeTraApi.httpClient
                .newCall(build(okhttp3.Request.Builder()).build())
                .execute()
                .use(read)

        /**
         * Reads the whole body, failing with an [IOException] as soon as it
         * grows beyond [limit] bytes.
         */
        private fun readCapped(stream: InputStream, limit: Long): ByteArray {
            val out = ByteArrayOutputStream()
            stream.use {
                val chunk = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = it.read(chunk)
                    if (n < 0) break
                    total += n
                    // The limit is checked before the chunk is buffered, so memory holds at most
                    // the limit. With the 4 MiB default, the read that takes the total to 4 MiB +
                    // 1 fails.
                    if (total > limit) {
                        throw IOException("Response is larger than ${limit / (1024 * 1024)} MB")
                    }
                    out.write(chunk, 0, n)
                }
            }
            return out.toByteArray()
        }
    }

    private suspend fun call(request: Request): Response {
        val response = try {
            transport.send(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: CommunityException) {
            throw e
        } catch (e: Exception) {
            // Any other transport failure, bad URLs included, is a network error.
            throw CommunityException("network", e.message)
        } ?: throw CommunityException("unauthorized")

        if (response.code !in 200..299) {
            val error = errorOf(response.code, response.body.toString(Charsets.UTF_8))
            // The query string is dropped from the log so search text does not appear in it.
            Timber.w("Community ${request.method} ${request.url.substringBefore('?')} -> ${response.code} ${error.code}: ${error.message}")
            throw error
        }
        return response
    }

    companion object {
        /** Typed error codes the backend may put in a failure body. */
        private val CODES = setOf(
            "unauthorized", "not_found", "too_large", "invalid_theme",
            "text_rejected", "rate_limited", "terms_required", "terms_outdated", "forbidden",
        )

        /**
         * baseUrl is read on every call, so a change to BASE_URL applies to later requests.
         */
        val default: CommunityThemeClient by lazy {
            CommunityThemeClient(HttpTransport, baseUrl = { JalmeTraApi.BASE_URL })
        }

        /**
         * Returns the version to offer as an update, or null when [installed]
         * is already at or above [version].
         */
        fun updateVersion(version: Int, installed: Int?): String? =
            if (installed != null && version <= installed) null else version.toString()

        /** Strips an id down to letters, digits, '-' and '_' before it goes into a URL path. */
        fun encodeId(id: String) = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            .ifEmpty { "_" }

        /**
         * Maps a failure response to its error: a known code from the body
         * wins, otherwise the HTTP status decides.
         */
        fun errorOf(status: Int, body: String): CommunityException {
            val json = try {
                // Non-JSON failure bodies, like HTML gateway pages, leave json null, so the status
                // alone decides.
                Json.parseToJsonElement(body) as? JsonObject
            } catch (e: Exception) {
                null
            }
            // A body code is only trusted when it is in CODES. For example, a 429 whose body says
            // {"error":"slow_down"} still maps to rate_limited, and a 400 or 500 with no known
            // code becomes "server". Some codes, such as terms_outdated, can only come from the
            // body.
            val code = json?.stringField("error")?.takeIf { it in CODES } ?: when (status) {
                401 -> "unauthorized"
                413 -> "too_large"
                422 -> "invalid_theme"
                429 -> "rate_limited"
                403 -> "forbidden"
                404 -> "not_found"
                else -> "server"
            }
            // A blank message is treated as absent.
            val message = json?.stringField("message")?.takeIf { it.isNotBlank() }
            return CommunityException(code, message)
        }

        /**
         * Builds the multipart body: the `meta` JSON part, then the `file`
         * part carrying the theme zip.
         */
        fun multipart(boundary: String, metaJson: String, zip: ByteArray): ByteArray {
            // The extra 1024 bytes of capacity cover the part headers and the meta JSON; the
            // stream grows if meta is larger.
            val out = ByteArrayOutputStream(zip.size + 1024)
            fun line(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
            line("--$boundary\r\n")
            line("Content-Disposition: form-data; name=\"meta\"\r\n\r\n")
            line(metaJson)
            // CRLF ends the meta content before the next boundary line.
            line("\r\n--$boundary\r\n")
            line("Content-Disposition: form-data; name=\"file\"; filename=\"theme.zip\"\r\n")
            line("Content-Type: application/zip\r\n\r\n")
            out.write(zip)
            // The closing delimiter ends with "--", which marks the last part.
            line("\r\n--$boundary--\r\n")
            return out.toByteArray()
        }

        // --- Wire shapes ---

        /** Builds the `meta` JSON part for an upload. */
        fun uploadMeta(
            name: String,
            description: String,
            authorName: String,
            preview: ThemeSpec?,
            replacesId: String?,
            termsVersion: String,
        ): JsonObject = JsonObject(
            linkedMapOf<String, JsonElement>(
                "name" to JsonPrimitive(name),
                "description" to JsonPrimitive(description),
                "author_name" to JsonPrimitive(authorName),
                "preview" to (preview?.let { previewJson(it) } ?: JsonNull),
                "replaces_id" to (replacesId?.let { JsonPrimitive(it) } ?: JsonNull),
                "terms_version" to JsonPrimitive(termsVersion),
            ),
        )

        /** Parses the terms response; a missing or blank version is an error. */
        fun parseTerms(body: String): CommunityTerms {
            val json = parseObject(body)
            return CommunityTerms(
                version = json.stringField("version")?.trim()?.takeIf(String::isNotEmpty)
                    ?: throw CommunityException("server", "Terms have no version"),
                uploadTerms = json.stringField("upload_terms").orEmpty(),
                copyrightPolicy = json.stringField("copyright_policy").orEmpty(),
                contact = json.stringField("contact")?.trim()?.takeIf(String::isNotEmpty),
            )
        }

        fun parsePage(body: String): CommunityPage {
            val json = parseObject(body)
            val themes = json["themes"] as? JsonArray
                ?: throw CommunityException("server", "Response has no theme list")
            val list = buildList {
                for (element in themes) {
                    // Entries that are not objects, or that parseTheme drops, are skipped instead
                    // of failing the whole page.
                    add(parseTheme(element as? JsonObject ?: continue) ?: continue)
                }
            }
            // A missing or non-boolean has_more means no further pages.
            return CommunityPage(list, (json["has_more"] as? JsonPrimitive)?.booleanOrNull ?: false)
        }

        fun parseTheme(obj: JsonObject): CommunityTheme? {
            // stringField accepts only JSON strings, so a numeric or blank id drops the theme.
            val id = obj.stringField("id")?.takeIf(String::isNotBlank) ?: return null
            val hidden = (obj["hidden"] as? JsonPrimitive)?.booleanOrNull ?: false
            // size_bytes may arrive as a double, such as 2048.0, and is truncated to a Long.
            // Absent counters default to version 1 and 0 downloads. A hidden_reason is kept only
            // when hidden is true.
            return CommunityTheme(
                id = id,
                name = obj.stringField("name").orEmpty(),
                description = obj.stringField("description")?.takeIf(String::isNotBlank),
                authorName = obj.stringField("author_name")?.takeIf(String::isNotBlank),
                version = obj.intField("version") ?: 1,
                downloads = obj.intField("downloads") ?: 0,
                sizeBytes = (obj["size_bytes"] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
                    ?: 0L,
                preview = (obj["preview"] as? JsonObject)?.let(::parsePreview),
                mine = (obj["mine"] as? JsonPrimitive)?.booleanOrNull ?: false,
                updatedAt = obj.stringField("updated_at"),
                hidden = hidden,
                hiddenReason = obj.stringField("hidden_reason")?.takeIf { hidden && it.isNotBlank() },
            )
        }

        /** The uploaded spec, in the shared snapshot format. */
        fun previewJson(spec: ThemeSpec): JsonObject = ThemeSpecJson.encode(spec)

        /** Whether the encoded preview stays within 16 KiB. */
        fun previewFits(spec: ThemeSpec): Boolean =
            previewJson(spec).toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024

        fun parsePreview(obj: JsonObject): ThemeSpec? = ThemeSpecJson.decode(obj)

        private fun parseObject(s: String): JsonObject =
            try {
                // Arrays, scalars and malformed text all fail as "Unreadable response".
                Json.parseToJsonElement(s) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: throw CommunityException("server", "Unreadable response")

        private fun JsonObject.stringField(name: String): String? =
            (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun JsonObject.intField(name: String): Int? {
            val v = this[name] as? JsonPrimitive ?: return null
            // Fractional numbers are truncated, so 3.9 reads as 3.
            return v.longOrNull?.toInt() ?: v.doubleOrNull?.toInt()
        }
    }
}

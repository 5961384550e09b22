/*
 * Moves cloud save files and their save record between this app and Ubisoft. The record is read
 * and written over REST with account headers. The slot files go through signed urls that a demux
 * connection hands out: first the ownership service is initialized, then the cloudsave service
 * returns one signed request per slot, each url is validated, and plain HTTP GETs or PUTs carry
 * zlib-compressed bytes. The connection, its service bindings and the per-service request counters
 * are dropped together on any demux failure, while the owned-product list stays cached for the
 * life of the session.
 */
package app.jalmetra.service.ubisoft

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

import kotlin.text.Charsets

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * The [UbisoftCloudTransport] that talks to Ubisoft. It keeps one demux
 * connection, opened lazily and dropped whenever a call over it fails.
 *
 * Every transport method maps any other exception, except cancellation, to
 * [UbisoftCloudException], and close() is safe to call from anywhere,
 * including after a failure.
 */
internal class UbisoftCloudSession(
    private val config: (String) -> String?,
    private val http: OkHttpClient,
    private val creds: UbisoftCredentials,
    private val maxInflatedBytes: Long = 64L * 1024 * 1024,
    private val demuxFactory: () -> UbisoftDemuxConnection,
) : UbisoftCloudTransport {

    /**
     * The lazily opened connection; it is null until the first demux() call and again after every
     * resetDemux().
     */
    private var demux: UbisoftDemuxConnection? = null
    /**
     * Maps a configured service id string to the binding openService returned for it, so each
     * service is opened once per connection.
     */
    private val services = HashMap<String, Long>()
    /**
     * The next request id per bound service, starting at 1; two calls to the same service on one
     * connection use ids 1 and then 2.
     */
    private val requestIds = HashMap<Long, Long>()
    /**
     * Cached result of initialize(). Unlike the two maps it survives resetDemux(), so a new
     * connection is never sent the initialize request again while this is set.
     */
    private var owned: List<UbisoftOwnedProduct>? = null
    /**
     * Set by close() and never cleared; once true, every path that goes through demux() throws.
     */
    private var closed = false

    // ---- the Ubisoft REST API -------------------------------------------

    override fun entity(productId: Long): UbisoftCloudEntity? {
        // The url takes the form-encoded profile id and record name; rest() reads the body, and
        // parseEntities keeps only the first record or returns null when there is none.
        try {
            val url = UbisoftHelperConfig.fill(
                required(KEY_ENTITIES_URL),
                mapOf("profileId" to creds.profileId.encode(), "name" to entityName(productId).encode()),
            )
            val (code, body) = rest("cloud save record", account(url).get().build())
            // Any non-2xx code, 404 included, becomes an exception that carries the status.
            if (code !in 200..299) throw httpFailure("cloud save record", code)
            return parseEntities(body)
        } catch (e: UbisoftCloudException) {
            // Exceptions already mapped keep their message and status; everything else is wrapped
            // with only its class name in the message.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UbisoftCloudException("cloud save record failed: ${e.javaClass.simpleName}", cause = e)
        }
    }

    /**
     * Asks the cloudsave service for signed GET urls (operation 2), then fetches the slots one by
     * one. The result is keyed by slot name in request order, and slots that answer 404 are left
     * out.
     */
    override fun download(productId: Long, filenames: List<String>): Map<String, ByteArray> {
        try {
            // An empty list returns before any connection is opened.
            if (filenames.isEmpty()) return emptyMap()
            // Slot names are checked before any url is asked for.
            filenames.forEach { checkSlotName(it) }
            // Download items carry only a name, with no size or hash.
            val items = filenames.map { UbisoftDemuxProto.Item(it) }
            // No ownership token is sent, and a refused status throws at once; unlike upload there
            // is no retry with a token.
            val signed = signedRequests(productId, null, 2, items)
            // LinkedHashMap keeps the order of filenames; a repeated name keeps the bytes of its
            // last fetch.
            val result = LinkedHashMap<String, ByteArray>()
            filenames.forEachIndexed { i, slot ->
                @Suppress("BlockingMethodInNonBlockingContext")
                http.newCall(signed[i].builder().get().build()).execute().use { response ->
                    Timber.i("Ubisoft cloud download of slot %s -> %d", slot, response.code)
                    // A slot that is absent remotely contributes no file.
                    if (response.code != 404) {
                        if (response.code !in 200..299) throw httpFailure("cloud save download", response.code)
                        // The compressed body is capped at a fixed 64 MiB, while maxInflatedBytes
                        // caps only the inflated output.
                        val bytes = readBounded(response, 64L * 1024 * 1024)
                        result[slot] = inflate(bytes, maxInflatedBytes)
                    }
                }
            }
            return result
        } catch (e: UbisoftCloudException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UbisoftCloudException("cloud save download failed: ${e.javaClass.simpleName}", cause = e)
        }
    }

    /**
     * Compresses and hashes every file, obtains signed PUT urls (operation 1), checks them against
     * the bytes, then uploads in key order. A failure partway stops the rest, and the slots
     * already sent remain uploaded.
     */
    override fun upload(productId: Long, tokenProductId: Long?, files: Map<String, ByteArray>) {
        try {
            // An empty map returns before any connection is opened.
            if (files.isEmpty()) return
            files.keys.forEach { checkSlotName(it) }
            // Names are fixed in one list so names, uploads, hashes, items and signed requests all
            // share the same index.
            val names = files.keys.toList()
            val uploads = names.map { deflate(files.getValue(it)) }
            // MD5 is taken over the compressed bytes, and the raw 16-byte digest is
            // Base64-encoded, the form the Content-MD5 header holds.
            val hashes = uploads.map { md5Base64(it) }
            val items = names.indices.map { i ->
                UbisoftDemuxProto.Item(names[i], uploads[i].size.toLong(), hashes[i])
            }
            // Unsigned first; the ownership token is fetched only when that
            // request is refused.
            var result = urlResult(productId, null, 1, items)
            // Status 1 is the only accepted status, the same value signedRequests requires.
            if (result.status != 1L) {
                val token = try {
                    // The token may belong to another product; a null tokenProductId falls back to
                    // productId.
                    ownershipToken(tokenProductId ?: productId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.w("Ubisoft ownership token unavailable: %s", e.javaClass.simpleName)
                    // A token failure is reported as the first refusal, with its status; the cause
                    // is only logged by class name.
                    throw refusal(result)
                }
                // The second answer is checked by signedRequests, so a refusal with the token
                // throws there.
                result = urlResult(productId, token, 1, items)
            }
            val signed = signedRequests(result, productId, items)
            // Every signed header is checked against the bytes before the
            // first upload starts.
            signed.forEachIndexed { i, request ->
                request.header("Content-MD5")?.let {
                    // A signed Content-MD5 must equal the hash of the compressed bytes at the same
                    // index.
                    if (it != hashes[i]) throw UbisoftCloudException("signed upload expects other content")
                }
                // A signed Content-Length must parse as a number equal to the compressed size; a
                // non-numeric value also fails.
                request.header("Content-Length")?.let {
                    if (it.toLongOrNull() != uploads[i].size.toLong()) {
                        throw UbisoftCloudException("signed upload expects another length")
                    }
                }
            }
            // Content-MD5 is set again here and replaces any signed copy, since header()
            // overwrites a header of the same name.
            names.forEachIndexed { i, slot ->
                val request = signed[i].builder()
                    .header("Content-MD5", hashes[i])
                    .put(uploads[i].toRequestBody())
                    .build()
                // Content-Length comes from the request body, because builder() drops the signed
                // value; that value was compared with the size above.
                @Suppress("BlockingMethodInNonBlockingContext")
                http.newCall(request).execute().use { response ->
                    Timber.i(
                        "Ubisoft cloud upload of slot %s (%d bytes) -> %d",
                        slot, uploads[i].size, response.code,
                    )
                    // The first non-2xx PUT aborts the remaining slots.
                    if (response.code !in 200..299) throw httpFailure("cloud save upload", response.code)
                }
            }
        } catch (e: UbisoftCloudException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UbisoftCloudException("cloud save upload failed: ${e.javaClass.simpleName}", cause = e)
        }
    }

    /**
     * Builds the record body, creates the record with a POST or replaces it with a PUT, and
     * returns the stored record, either from the answer or by reading it back.
     */
    override fun writeEntity(
        productId: Long,
        entity: UbisoftCloudEntity?,
        slots: List<UbisoftCloudSlot>,
        timestamp: Long,
        pcName: String,
    ): UbisoftCloudEntity {
        try {
            // The current revision is sent back as "revision"; a new record has none, and the
            // field is left out.
            val startRequest = entity?.revision
            val requestName = entityName(productId)
            val type = required(KEY_ENTITY_TYPE)
            // The space id of the existing record wins over the configured one; if both are
            // absent, the field is omitted.
            val space = entity?.spaceId ?: config(KEY_SPACE_ID)
            val body = entityBody(startRequest, requestName, type, space, slots, timestamp, pcName)
                .toString().toRequestBody(JSON)
            // A new record is created with a POST to its own url; an existing
            // one is replaced with a PUT.
            val request = if (entity == null) {
                // The create url is optional in the configuration; without it, only existing
                // records can be written.
                val url = config(KEY_ENTITY_CREATE_URL)
                    ?: throw UbisoftCloudException("cloud save record cannot be created")
                account(UbisoftHelperConfig.fill(url, mapOf("profileId" to creds.profileId.encode())))
                    .post(body)
            } else {
                val url = UbisoftHelperConfig.fill(
                    required(KEY_ENTITY_URL),
                    mapOf("entityId" to entity.entityId.encode()),
                )
                account(url).put(body)
            }
            val (code, answer) = rest("cloud save record write", request.build())
            // A non-2xx write throws before any read-back.
            if (code !in 200..299) throw httpFailure("cloud save record write", code)
            // An answer that does not carry the stored record is read back.
            return storedEntity(answer) ?: entity(productId)
                ?: throw UbisoftCloudException("cloud save record missing after the write")
        } catch (e: UbisoftCloudException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UbisoftCloudException("cloud save record write failed: ${e.javaClass.simpleName}", cause = e)
        }
    }

    /**
     * Delegates to initialize(), so the first call opens the demux connection and later calls
     * return the cached list without network traffic.
     */
    override fun ownedProducts(): List<UbisoftOwnedProduct> {
        try {
            return initialize()
        } catch (e: UbisoftCloudException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UbisoftCloudException("owned games failed: ${e.javaClass.simpleName}", cause = e)
        }
    }

    /**
     * Can run repeatedly: resetDemux() tolerates a missing connection and ignores close errors.
     * The cached owned list is kept.
     */
    override fun close() {
        // The connection goes together with its service ids and request ids.
        closed = true
        resetDemux()
    }

    // ---- configuration --------------------------------------------------

    private fun required(key: String): String =
        config(key) ?: throw UbisoftCloudException("Ubisoft cloud configuration is missing $key")

    /**
     * The name template is filled with the product id in decimal; product 42 puts "42" in the
     * productId placeholder.
     */
    private fun entityName(productId: Long): String =
        UbisoftHelperConfig.fill(required(KEY_ENTITY_NAME), mapOf("productId" to productId.toString()))

    /**
     * A request to Ubisoft's own services, carrying the configured headers
     * and the ticket as `Authorization`.
     */
    private fun account(url: String): Request.Builder {
        // A missing app id fills the header scope with an empty string instead of failing.
        val scope = mapOf("appId" to (config(KEY_APP_ID) ?: ""))
        val builder = Request.Builder().url(url)
        // Configured headers go in first, so the Authorization and User-Agent set below replace
        // any configured header of the same name.
        for ((name, value) in UbisoftHelperConfig.headers(config(KEY_HTTP_HEADERS), scope)) {
            builder.header(name, value)
        }
        // The ticket template is required; without it every account request throws before it is
        // sent.
        builder.header(
            "Authorization",
            UbisoftHelperConfig.fill(required(KEY_AUTH_TICKET), mapOf("ticket" to creds.ticket)),
        )
        // The session header is attached only when there is a session to name.
        config(KEY_AUTH_SESSION_HEADER)?.let { name ->
            if (creds.sessionId.isNotEmpty()) builder.header(name, creds.sessionId)
        }
        // A configured User-Agent overrides the client's default one.
        config(KEY_HTTP_USER_AGENT)?.let { builder.header("User-Agent", it) }
        return builder
    }

    // ---- REST -----------------------------------------------------------

    /** Runs one REST call and returns its status and body. */
    private fun rest(what: String, request: Request): Pair<Int, String> =
        @Suppress("BlockingMethodInNonBlockingContext")
        http.newCall(request).execute().use { response ->
            Timber.i("Ubisoft %s %s -> %d", what, request.method, response.code)
            // The body is read up to requestLimit (4 MiB) and decoded as UTF-8. The status is
            // returned whatever it is, and callers check it.
            response.code to String(readBounded(response, requestLimit), Charsets.UTF_8)
        }

    // ---- The demux ------------------------------------------------------

    private fun demux(): UbisoftDemuxConnection {
        // Checked before reuse, so after close() an existing connection is not returned either.
        if (closed) throw UbisoftCloudException("cloud save connection is closed")
        demux?.let { return it }
        // The factory runs only when no connection is held; its result is reused until the next
        // reset.
        val fresh = demuxFactory()
        demux = fresh
        return fresh
    }

    private fun resetDemux() {
        // Close errors are swallowed so the fields below are always cleared.
        demux?.let { runCatching { it.close() } }
        demux = null
        services.clear()
        requestIds.clear()
    }

    private fun service(name: String): Long {
        // The argument is a config key, and its configured value is the map key; a missing value
        // throws before any connection is opened.
        val id = required(name)
        services[id]?.let { return it }
        // Binds the service on the current connection, opening that connection first if needed.
        val bound = demux().openService(id)
        services[id] = bound
        return bound
    }

    /**
     * A service binding and its request ids belong to one connection, so a
     * failed call drops the connection and the next call starts on a new one.
     */
    private fun serviceCall(name: String, build: (requestId: Long) -> ByteArray): UbisoftDemuxProto.Message {
        try {
            val service = service(name)
            // The id is taken and advanced before the exchange, so a failing exchange still uses
            // it up.
            val requestId = requestIds.getOrElse(service) { 1L }
            requestIds[service] = requestId + 1L
            val response = demux().exchange(service, build(requestId))
            // serviceResponse gives null when the reply answers a different request id.
            return UbisoftDemuxProto.serviceResponse(response, requestId)
                ?: throw UbisoftCloudException("demux: the service answered another request")
        } catch (e: Exception) {
            // Every exception, cancellation and already-mapped ones included, drops the connection
            // before it is rethrown.
            resetDemux()
            throw e
        }
    }

    /** Runs once; the owned list is kept across connections. */
    private fun initialize(): List<UbisoftOwnedProduct> {
        owned?.let { return it }
        // Uses the ownership service binding, so this opens the connection when none is held.
        val message = serviceCall(KEY_SVC_OWNERSHIP) { id ->
            UbisoftDemuxProto.ownershipInitialize(id, creds.ticket, creds.sessionId)
        }
        // The list is cached only on success; a failed initialize is tried again on the next call.
        return (UbisoftDemuxProto.ownedProducts(message)
            ?: throw UbisoftCloudException("owned games: initialize failed"))
            .also { owned = it }
    }

    private fun ownershipToken(productId: Long): String {
        // Sends the initialize request first unless a list is already cached; a cached list means
        // no initialize is sent on a newer connection.
        initialize()
        val message = serviceCall(KEY_SVC_OWNERSHIP) { id ->
            UbisoftDemuxProto.ownershipToken(id, productId, creds.ticket, creds.sessionId)
        }
        // A null result means the service refused the token for this product.
        return UbisoftDemuxProto.ownershipTokenResult(message)
            ?: throw UbisoftCloudException("ownership token refused for product $productId")
    }

    /**
     * Callers pass operation 1 for upload and 2 for download; the token is null on the first
     * attempt.
     */
    private fun urlResult(
        productId: Long, ownershipToken: String?, operation: Int, items: List<UbisoftDemuxProto.Item>,
    ): UbisoftDemuxProto.UrlResult {
        val message = serviceCall(KEY_SVC_CLOUDSAVE) { id ->
            UbisoftDemuxProto.cloudsaveUrlRequest(id, ownershipToken, productId, operation, items)
        }
        return UbisoftDemuxProto.cloudsaveUrlResult(message)
            ?: throw UbisoftCloudException("cloud save urls: no answer")
    }

    /**
     * Carries the refused status in the message, for example "status 3" when the service answered
     * 3.
     */
    private fun refusal(result: UbisoftDemuxProto.UrlResult) =
        UbisoftCloudException("cloud save urls refused (status ${result.status})")

    private fun signedRequests(
        productId: Long, ownershipToken: String?, operation: Int, items: List<UbisoftDemuxProto.Item>,
    ): List<Signed> = signedRequests(urlResult(productId, ownershipToken, operation, items), productId, items)

    private fun signedRequests(
        result: UbisoftDemuxProto.UrlResult, productId: Long, items: List<UbisoftDemuxProto.Item>,
    ): List<Signed> {
        // Any status other than 1 is refused here.
        if (result.status != 1L) throw refusal(result)
        // Requests pair with items by index; three items answered with two urls throw instead of
        // leaving a slot without a url.
        if (result.requests.size != items.size) {
            throw UbisoftCloudException(
                "cloud save urls: ${result.requests.size} for ${items.size} items",
            )
        }
        // Each url is validated against the slot name at the same index, and the signed headers
        // are kept unchanged.
        return result.requests.mapIndexed { i, request ->
            Signed(validateSignedUrl(request.url, productId, items[i].name), request.headers)
        }
    }

    /**
     * Refuses a signed url unless it is HTTPS on the configured save host and
     * port 443, has no credentials, and its path is this profile's slot for
     * this product.
     */
    internal fun validateSignedUrl(raw: String, productId: Long, slot: String): HttpUrl {
        // Checked again here so the path template never receives a slash or "..".
        checkSlotName(slot)
        val url = raw.toHttpUrlOrNull() ?: throw UbisoftCloudException("signed url is not a url")
        val expectedHost = required(KEY_SAVE_HOST)
        // The profile id goes in as it is, not form-encoded as in the entity urls, and the path is
        // compared with encodedPath exactly, so any difference in percent-encoding is refused.
        val expectedPath = UbisoftHelperConfig.fill(
            required(KEY_SAVE_PATH),
            mapOf("profileId" to creds.profileId, "productId" to productId.toString(), "slot" to slot),
        )
        // HttpUrl reports 443 for an https url without an explicit port, so both "host" and
        // "host:443" pass; the host comparison ignores case.
        val safe = url.isHttps && url.host.equals(expectedHost, ignoreCase = true) &&
            url.port == 443 && url.username.isEmpty() && url.password.isEmpty() &&
            url.encodedPath == expectedPath
        if (!safe) throw UbisoftCloudException("signed url does not point at this save slot")
        return url
    }

    /**
     * Pairs a validated url with the headers the service signed for it.
     */
    private class Signed(private val url: HttpUrl, private val headers: List<Pair<String, String>>) {
        /**
         * The comparison ignores case, and the last match wins when a header repeats.
         */
        fun header(name: String): String? =
            headers.lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

        /**
         * `Host` is taken from [url] and `Content-Length` from the body, so
         * neither signed header is copied.
         */
        fun builder(): Request.Builder = Request.Builder().url(url).apply {
            // Any other signed header is copied, and a repeated name keeps its last value.
            for ((name, value) in headers) {
                if (name.equals("Host", ignoreCase = true)) continue
                if (name.equals("Content-Length", ignoreCase = true)) continue
                header(name, value)
            }
        }
    }

    /**
     * The keys below are looked up through the config function at every call, not once at
     * construction.
     */
    companion object {
        private const val KEY_APP_ID = "ubi.app.id"
        private const val KEY_HTTP_HEADERS = "ubi.http.headers"
        private const val KEY_HTTP_USER_AGENT = "ubi.http.user.agent"
        private const val KEY_AUTH_TICKET = "ubi.auth.ticket"
        private const val KEY_AUTH_SESSION_HEADER = "ubi.auth.session.header"
        private const val KEY_ENTITIES_URL = "ubi.cloud.entities.url"
        private const val KEY_ENTITY_CREATE_URL = "ubi.cloud.entity.create.url"
        private const val KEY_ENTITY_URL = "ubi.cloud.entity.url"
        private const val KEY_ENTITY_NAME = "ubi.cloud.entity.name"
        private const val KEY_ENTITY_TYPE = "ubi.cloud.entity.type"
        private const val KEY_SPACE_ID = "ubi.cloud.space.id"
        private const val KEY_SAVE_HOST = "ubi.cloud.save.host"
        private const val KEY_SAVE_PATH = "ubi.cloud.save.path"
        private const val KEY_SVC_OWNERSHIP = "ubi.demux.service.ownership"
        private const val KEY_SVC_CLOUDSAVE = "ubi.demux.service.cloudsave"

        /**
         * The cap for REST answers; save file downloads use their own 64 MiB cap.
         */
        private const val requestLimit = 4L * 1024 * 1024

        private val JSON = "application/json".toMediaType()

        /** A path segment: no slash, and [checkSlotName] also refuses "..". */
        private val SLOT_NAME = Regex("[A-Za-z0-9_.-]{1,128}")

        /**
         * Form encoding: a space becomes "+", so "a b" is sent as "a+b".
         */
        private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

        /**
         * Keeps the status on the exception so callers can tell codes apart.
         */
        private fun httpFailure(what: String, code: Int) =
            UbisoftCloudException("$what: HTTP $code", httpStatus = code)

        /** Refuses a slot name that could not stand as one path segment. */
        internal fun checkSlotName(name: String) {
            // "save.1" passes; "a..b" is refused although the regex allows dots; the empty string
            // fails the {1,128} length.
            if (!SLOT_NAME.matches(name) || ".." in name) {
                throw UbisoftCloudException("cloud save slot name is not usable")
            }
        }

        /** An empty entity list means the game has no record yet. */
        internal fun parseEntities(body: String): UbisoftCloudEntity? {
            // A body without an "entities" array throws; malformed JSON throws JSONException,
            // which entity() wraps.
            val entities = JSONObject(body).optJSONArray("entities")
                ?: throw UbisoftCloudException("cloud save record: unexpected answer")
            // Only the first record is used when several come back.
            return if (entities.length() == 0) null else parseEntity(entities.getJSONObject(0))
        }

        /**
         * The stored record from a write's answer, or null when the answer
         * does not carry one.
         */
        internal fun storedEntity(body: String): UbisoftCloudEntity? {
            // An answer that is not a JSON object yields null, and writeEntity then reads the
            // record back.
            val doc = runCatching { JSONObject(body) }.getOrNull() ?: return null
            // Accepts either a list wrapper or a bare record as the answer.
            val record = doc.optJSONArray("entities")?.optJSONObject(0) ?: doc
            // Both an id and an "obj" must be present before the record counts as stored.
            if (record.text("entityId") == null || record.optJSONObject("obj") == null) return null
            return runCatching { parseEntity(record) }.getOrNull()
        }

        internal fun parseEntity(json: JSONObject): UbisoftCloudEntity {
            // Without an id the record cannot be addressed, so it is refused.
            val entityId = json.text("entityId")
                ?: throw UbisoftCloudException("cloud save record has no id")
            // A missing "obj" gives no slots and a null timestamp and pc name.
            val obj = json.optJSONObject("obj")
            val slots = obj?.optJSONArray("slots") ?: JSONArray()
            return UbisoftCloudEntity(
                entityId = entityId,
                revision = json.optInt("revision"),
                spaceId = json.text("spaceId"),
                slots = (0 until slots.length()).mapNotNull(slots::optJSONObject).map {
                    // Missing filename and hash become "", and a missing size becomes 0.
                    UbisoftCloudSlot(
                        id = it.optInt("id"),
                        filename = it.text("filename") ?: "",
                        hash = it.text("hash") ?: "",
                        size = it.optLong("size"),
                        lastModified = it.text("lastModified"),
                    )
                },
                timestamp = obj?.text("timestamp"),
                pcName = obj?.text("pc_name"),
            )
        }

        /** The record body the entity endpoints take. */
        internal fun entityBody(
            revision: Int?, name: String, entityType: String, spaceId: String?,
            slots: List<UbisoftCloudSlot>, timestamp: Long, pcName: String,
        ): JSONObject {
            // Slots are written in list order with the same field names parseEntity reads.
            val json = JSONArray()
            for (slot in slots) {
                json.put(
                    JSONObject()
                        .put("id", slot.id)
                        .put("filename", slot.filename)
                        .put("hash", slot.hash)
                        .put("size", slot.size)
                        .apply { if (slot.lastModified != null) put("lastModified", slot.lastModified) },
                )
            }
            // The timestamp is sent as a string.
            val obj = JSONObject()
                .put("slots", json)
                .put("timestamp", timestamp.toString())
                .put("pc_name", pcName)
            // The revision and space id are left out when null; tags are always an empty array.
            return JSONObject()
                .apply { if (revision != null) put("revision", revision) }
                .put("name", name)
                .put("type", entityType)
                .apply { if (spaceId != null) put("spaceId", spaceId) }
                .put("tags", JSONArray())
                .put("obj", obj)
        }

        /**
         * A missing key or JSON null gives null; other values go through toString, so 123 becomes
         * "123", and an empty result becomes null.
         */
        private fun JSONObject?.text(key: String): String? =
            if (this == null || isNull(key)) null else get(key).toString().ifEmpty { null }

        /**
         * Inflates one save file. Data that ends before the stream does,
         * including empty input, is refused, as is output beyond [limit].
         */
        internal fun inflate(bytes: ByteArray, limit: Long): ByteArray {
            // One inflater per call; it is ended in finally.
            val inflater = Inflater()
            try {
                inflater.setInput(bytes)
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                // Loops until the zlib stream reports its end, so bytes after the stream end are
                // ignored.
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    // Nothing inflated and the stream unfinished: it cannot go on.
                    if (n == 0 && !inflater.finished()) {
                        throw UbisoftCloudException("cloud save data is truncated")
                    }
                    // Checked before writing; with limit 10, 8 bytes held and 4 new, 12 > 10
                    // throws.
                    if (out.size().toLong() + n > limit) {
                        throw UbisoftCloudException("cloud save data exceeds size limit")
                    }
                    out.write(buffer, 0, n)
                }
                return out.toByteArray()
            } catch (e: DataFormatException) {
                // Corrupt zlib data is mapped to the cloud exception, keeping the cause.
                throw UbisoftCloudException("cloud save data is not zlib", cause = e)
            } finally {
                // Frees the inflater's native memory on every path.
                inflater.end()
            }
        }

        /** Compresses one save file at the highest zlib level. */
        internal fun deflate(bytes: ByteArray): ByteArray {
            // Compression is done at BEST_COMPRESSION, the highest level.
            val deflater = Deflater(Deflater.BEST_COMPRESSION)
            try {
                deflater.setInput(bytes)
                // finish() before the loop makes deflate() flush everything and eventually report
                // finished.
                deflater.finish()
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (!deflater.finished()) {
                    // Each pass writes whatever the buffer received, which may be zero bytes.
                    out.write(buffer, 0, deflater.deflate(buffer))
                }
                return out.toByteArray()
            } finally {
                deflater.end()
            }
        }

        /**
         * The digest is always 16 bytes, so the encoded form is 24 characters.
         */
        internal fun md5Base64(bytes: ByteArray): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))

        /** Reads a response body, refusing one larger than [limit]. */
        private fun readBounded(response: Response, limit: Long): ByteArray {
            // Reads in 64 KiB chunks and checks the running total before each write.
            @Suppress("BlockingMethodInNonBlockingContext")
            return response.body!!.byteStream().use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // With limit 100, 90 bytes held and a 20-byte chunk, 110 > 100 throws before
                    // anything is stored.
                    if (out.size().toLong() + n > limit) {
                        throw UbisoftCloudException("cloud save answer exceeds size limit")
                    }
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            }
        }
    }
}

/*
 * Talks to a shader cache pool service over HTTP. It builds JSON request bodies from
 * ShaderCacheKey values and parses the JSON replies into Pool, PoolVersion and UploadSlot values.
 * Each public method sends its request through call. That adds a bearer token, retries once after
 * a 401 and maps the status into ApiResult. parsed then turns a successful Raw into the typed
 * result. The pools and upload/begin bodies first pass through sign, which attaches an integrity
 * token header or attestation fields. pools/check and upload/done go out as plain JSON.
 * finishUpload takes the key that beginUpload returned.
 */
package app.jalmetra.api

import app.jalmetra.shadercache.ShaderCacheKey
import app.jalmetra.shadercache.ShaderPool
import app.jalmetra.utils.KeyAttestationHelper
import app.jalmetra.utils.PlayIntegrity
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Client for the shader cache pool service: pool lookup, version checks
 * and uploads.
 */
object ShaderCacheApi {

    /**
     * Media type shared by jsonBody and signedPost.
     */
    private val JSON = "application/json".toMediaType()

    /** The system property that replaces the service's address, e.g. `http://127.0.0.1:8080`. */
    const val BASE_URL_PROPERTY = "jalmetra.shadercache.url"

    // Read on every use, so a run or a test can point the service at this machine.
    private val BASE: String
        get() = JalmeTraApi.serverUrl(BASE_URL_PROPERTY, "https://api.service.example")

    /** A downloadable pool for one layer. */
    data class Pool(
        val layer: String,
        val version: Long,
        val url: String,
        val sha256: String,
        val size: Long,
        val entries: Long,
    )

    /** The current version of a pool, as reported by pools/check. */
    data class PoolVersion(
        val version: Long,
        val size: Long,
        val entries: Long,
    )

    /** Metadata sent along with an upload request. */
    data class UploadMeta(
        val sha256: String,
        val size: Long,
        val appVersion: String,
        val gpu: String,
        val driver: String,
        val displayServer: String,
    )

    /** Upload target returned by `upload/begin`. */
    data class UploadSlot(val key: String, val putUrl: String)

    /**
     * Looks up the pools for [key], keyed by layer. A 404 yields an empty map.
     */
    suspend fun fetchPools(key: ShaderCacheKey): ApiResult<Map<String, Pool>> {
        // Signing happens once, before call, so a retry after a 401 resends the same signed bytes
        // and token.
        val body = sign(poolsRequest(key))
        return call("pools") {
            // call accepts a 404 as success only for the "pools" op, which is why the parser below
            // checks for it.
            it.url("$BASE/v1/shadercache/pools").signedPost(body)
        }.parsed { raw ->
            if (raw.code == 404) emptyMap() else parsePools(raw.body)
        }
    }

    /**
     * Keys without dxvk or vkd3d leave those fields out. For example, game "g" with dxvk "1" and
     * vkd3d null gives {"game":"g","dxvk":"1"}.
     */
    internal fun poolsRequest(key: ShaderCacheKey): JSONObject =
        JSONObject().put("game", key.game).apply {
            key.dxvk?.let { put("dxvk", it) }
            key.vkd3d?.let { put("vkd3d", it) }
        }

    @Throws(IOException::class, JSONException::class)
    internal fun parsePools(body: String): Map<String, Pool> {
        // A missing "pools" array raises IOException, and a bad entry raises JSONException from
        // getJSONObject, getLong or getString. parsed turns both into NetworkError.
        val array = JSONObject(body).optJSONArray("pools")
            ?: throw IOException("pools: no pools in the response")
        return buildMap {
            for (i in 0 until array.length()) {
                val v = array.getJSONObject(i)
                // Entries without a layer name are skipped. When two entries share a layer name,
                // the later one replaces the earlier.
                val layerName = layer(v) ?: continue
                put(
                    layerName,
                    Pool(
                        layer = layerName,
                        version = v.getLong("version"),
                        url = v.getString("url"),
                        sha256 = v.getString("sha256").lowercase(Locale.ROOT),
                        size = v.optLong("size", -1L),
                        entries = v.optLong("entries", 0L),
                    ),
                )
            }
        }
    }

    /** Asks for the current versions of all pools belonging to [keys]. */
    suspend fun checkPools(keys: List<ShaderCacheKey>): ApiResult<Map<ShaderPool, PoolVersion>> =
        call("pools/check") {
            // Unsigned request with a plain JSON body.
            it.url("$BASE/v1/shadercache/pools/check").post(jsonBody(checkRequest(keys)))
        }.parsed { raw -> parseCheck(raw.body, keys) }

    /**
     * Each key gets the same shape as in poolsRequest, listed under "games" in the order of keys.
     */
    internal fun checkRequest(keys: List<ShaderCacheKey>): JSONObject =
        JSONObject().put(
            "games",
            JSONArray(
                keys.map { key ->
                    JSONObject().put("game", key.game).apply {
                        key.dxvk?.let { put("dxvk", it) }
                        key.vkd3d?.let { put("vkd3d", it) }
                    }
                },
            ),
        )

    /** Keeps only the returned subpools that one of [keys] asked for. */
    @Throws(IOException::class, JSONException::class)
    internal fun parseCheck(body: String, keys: List<ShaderCacheKey>): Map<ShaderPool, PoolVersion> {
        val subpools = JSONObject(body).optJSONObject("subpools")
            ?: throw IOException("pools/check: no subpools in the response")
        // Every pool that any key lists, used to filter the reply.
        val wanted = keys.flatMap { it.pools }.toSet()
        return buildMap {
            // Each key of "subpools" is taken as a game name. Non-array values and non-object
            // elements are skipped here, whereas parsePools throws on them.
            for (game in subpools.keys()) {
                val array = subpools.optJSONArray(game) ?: continue
                for (i in 0 until array.length()) {
                    val v = array.optJSONObject(i) ?: continue
                    val layerName = layer(v) ?: continue
                    // Pools the server returns that no key asked for are dropped.
                    val pool = ShaderPool(game, layerName).takeIf { it in wanted } ?: continue
                    put(
                        pool,
                        PoolVersion(
                            version = v.getLong("version"),
                            size = v.optLong("size", -1L),
                            entries = v.optLong("entries", 0L),
                        ),
                    )
                }
            }
        }
    }

    /** "engine-engineVersion", or null when either part is missing. */
    private fun layer(obj: JSONObject): String? {
        // optString gives "" for a missing field, so a missing value and an empty one both count
        // as absent. For example, engine "e" and engineVersion "1" give "e-1".
        val engine = obj.optString("engine")
        val engineVersion = obj.optString("engineVersion")
        return if (engine.isNotEmpty() && engineVersion.isNotEmpty()) "$engine-$engineVersion" else null
    }

    /**
     * Sends the upload metadata along with the same optional dxvk and vkd3d fields. sha256 goes
     * out as given, without lowercasing.
     */
    suspend fun beginUpload(key: ShaderCacheKey, meta: UploadMeta): ApiResult<UploadSlot> {
        val request = JSONObject()
            .put("game", key.game)
            .put("sha256", meta.sha256)
            .put("size", meta.size)
            .put("appVersion", meta.appVersion)
            .put("gpu", meta.gpu)
            .put("driver", meta.driver)
            .put("displayServer", meta.displayServer)
            .apply {
                key.dxvk?.let { put("dxvk", it) }
                key.vkd3d?.let { put("vkd3d", it) }
            }
        val body = sign(request)
        return call("upload/begin") {
            it.url("$BASE/v1/shadercache/upload/begin").signedPost(body)
        }.parsed { raw ->
            val json = JSONObject(raw.body)
            UploadSlot(
                key = json.getString("key"),
                putUrl = json.getString("putUrl"),
            )
        }
    }

    /**
     * The body carries only the key from UploadSlot.
     */
    suspend fun finishUpload(key: String): ApiResult<Unit> =
        call("upload/done") {
            it.url("$BASE/v1/shadercache/upload/done").post(jsonBody(JSONObject().put("key", key)))
        }.parsed { Unit }

    private fun jsonBody(obj: JSONObject): RequestBody =
        obj.toString().toRequestBody(JSON)

    /** Sends the request, retrying once with a refreshed token on a 401. */
    private suspend fun call(op: String, build: (Request.Builder) -> Request.Builder): ApiResult<Raw> =
        withContext(Dispatchers.IO) {
            try {
		        // Read once. When it is null, the request goes out without an Authorization header
		        // and a 401 is never retried.
		        val initialAccessToken = AccountApi.currentAccessTokenOrNull()
                val raw = send(request(build, initialAccessToken))
                // At most one retry. If the refresh gives null, the retry goes out without an
                // Authorization header. A second 401 is reported as HttpError(401).
                val refreshedRaw = if (raw.code == 401 && initialAccessToken != null) {
                    send(request(build, AccountApi.refreshedAccessTokenOrNull(initialAccessToken)))
                } else {
                    raw
                }
                // Any 2xx is success. A 404 also counts as success, but only for the "pools" op.
                if (refreshedRaw.code in 200..299 || (op == "pools" && refreshedRaw.code == 404)) {
                    ApiResult.Success(refreshedRaw)
                } else {
                    Timber.tag("ShaderCacheApi").w("%s HTTP %d", op, refreshedRaw.code)
                    // The error keeps only the first 200 characters of the body.
                    ApiResult.HttpError(refreshedRaw.code, refreshedRaw.body.take(200))
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of becoming a
                // NetworkError.
                throw e
            } catch (e: Exception) {
                Timber.tag("ShaderCacheApi").w(e, "%s failed", op)
                ApiResult.NetworkError(e)
            }
        }

    /**
     * build runs on a fresh builder for each attempt. The Authorization header is added after the
     * caller's setup.
     */
    private fun request(build: (Request.Builder) -> Request.Builder, accessToken: String?): Request {
        val builder = build(Request.Builder())
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        return builder.build()
    }

    /**
     * bytes are exactly what gets posted. A null integrityToken means the body took the
     * attestation path, or neither path.
     */
    class SignedBody(val bytes: ByteArray, val integrityToken: String?)

    /**
     * Runs the token and attestation steps on the IO dispatcher and passes BASE to the attestation
     * helper.
     */
    private suspend fun sign(obj: JSONObject): SignedBody = withContext(Dispatchers.IO) {
        signBody(
            obj,
            PlayIntegrity.signingCertSha256,
            { bytes -> PlayIntegrity.requestToken(bytes) },
            { KeyAttestationHelper.getAttestationFields(BASE) },
        )
    }

    /**
     * Serializes [obj] and asks for an integrity token over it. Without a
     * token, attestation fields are added to the body instead.
     */
    internal suspend fun signBody(
        obj: JSONObject,
        signingCertSha256: String?,
        requestToken: suspend (ByteArray) -> String?,
        attestationFields: suspend () -> Pair<String, List<String>>?,
    ): SignedBody {
        // Added before serializing, so the token covers this field too.
        if (signingCertSha256 != null) obj.put("signingCertSha256", signingCertSha256)
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        // The token is requested over these exact bytes, and they are sent unchanged when a token
        // comes back.
        val token = requestToken(bytes)
        if (token != null) return SignedBody(bytes, token)
        // The fallback reserializes the body with nonce and attestationChain. If the fields are
        // null as well, the body is sent with neither.
        val fields = attestationFields()
        if (fields != null) {
            val (nonce, attestationChain) = fields
            obj.put("nonce", nonce).put("attestationChain", JSONArray(attestationChain))
        }
        return SignedBody(obj.toString().toByteArray(Charsets.UTF_8), null)
    }

    /**
     * The X-Integrity-Token header is set only when a token exists.
     */
    private fun Request.Builder.signedPost(signed: SignedBody): Request.Builder {
        val req = post(signed.bytes.toRequestBody(JSON))
        if (signed.integrityToken != null) req.header("X-Integrity-Token", signed.integrityToken)
        return req
    }

    /**
     * Wraps OkHttp's callback in a suspend function. Cancelling the coroutine cancels the OkHttp
     * call.
     */
    private suspend fun send(request: Request): Raw = suspendCancellableCoroutine { cont ->
        val call = JalmeTraApi.httpClient.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
            override fun onResponse(call: Call, response: Response) {
                val raw = try {
                    // use closes the response. A read failure resumes with the exception and
                    // returns, so resume is never called a second time.
                    response.use { Raw(it.code, it.body!!.string()) }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                    return
                }
                cont.resume(raw)
            }
        })
    }

    /**
     * Status code plus the full body text.
     */
    private data class Raw(val code: Int, val body: String)

    /**
     * Only Success is transformed. Any exception thrown by transform becomes NetworkError, and
     * error results pass through unchanged.
     */
    private inline fun <T> ApiResult<Raw>.parsed(transform: (Raw) -> T): ApiResult<T> = when (this) {
        is ApiResult.Success -> try {
            ApiResult.Success(transform(data))
        } catch (e: Exception) {
            Timber.tag("ShaderCacheApi").w(e, "Bad response")
            ApiResult.NetworkError(e)
        }
        is ApiResult.HttpError -> this
        is ApiResult.NetworkError -> this
    }
}

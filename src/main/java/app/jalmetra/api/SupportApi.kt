package app.jalmetra.api

import app.jalmetra.utils.Net
import app.jalmetra.utils.executeCancellable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject
import timber.log.Timber

/**
 * Client for the support relay: support conversations and their fix requests, and the transfers
 * to and from signed storage URLs that reports, shared files and pools go through.
 */
object SupportApi {
    /** The system property that replaces the relay's address, e.g. `http://127.0.0.1:8080`. */
    const val RELAY_URL_PROPERTY = "jalmetra.relay.url"

    val JSON_TYPE: MediaType = "application/json".toMediaType()

    /**
     * The client for signed transfers: no overall time limit, only a long stall fails a body. A
     * run or a test may hand in its own (one that trusts a stand-in server's certificate).
     */
    @Volatile
    internal var transferClient: OkHttpClient = Net.launchDownload

    /** A file that a support message carries, fetched from its signed [url]. */
    data class Attachment(val name: String, val url: String, val size: Long)

    /** A message that reached a conversation. */
    data class Posted(val id: String, val kind: String, val text: String)

    /**
     * A support conversation: the [outcome] the person reported for its fix (null before any),
     * and the relay's [progress] line while it works on the report.
     */
    data class Conversation(val id: String, val outcome: String?, val progress: String?)

    /** The periodic fix budget: [left] of [limit], renewed at [resetsAt] (epoch ms) when the relay says when. */
    data class Fixes(val limit: Int, val left: Int, val resetsAt: Long?)

    /** A patch or a component that a message offers: what it is and what it does. */
    data class Card(val title: String, val detail: String?)

    /** A message of a conversation, with the cards it carries. */
    internal data class Message(
        val id: String,
        val kind: String,
        val text: String,
        val attachments: List<Attachment> = emptyList(),
        val suggestion: SupportSuggestion? = null,
        val filesRequest: SupportFilesRequest? = null,
        val patch: Card? = null,
        val component: Card? = null,
    )

    /** A conversation with its messages, the fix budget and the game it is about, as the relay answers it. */
    internal data class Thread(val conversation: Conversation, val messages: List<Message>, val fixes: Fixes?, val appId: String?)

    /** A relay answer as it came: its status and its body text. */
    data class Raw(val code: Int, val body: String)

    /** How a fix request ended. */
    sealed class FixRequestResult {
        /** The fix was started; [prompted] when the relay asks in the conversation instead of a debug run. */
        data class Started(val fixes: Fixes?, val prompted: Boolean) : FixRequestResult()

        data object UpgradeRequired : FixRequestResult()

        data object InProgress : FixRequestResult()

        data class Quota(val message: String?, val resetsAt: Long?) : FixRequestResult()

        data class Failed(val reason: String?) : FixRequestResult()
    }

    /**
     * Streams [size] bytes of [file] as a request body, reporting the bytes sent so far. It stops
     * when [job] is no longer active, so a cancelled upload does not keep sending.
     */
    class FileStreamBody(
        private val file: File,
        private val size: Long,
        private val job: Job,
        private val onProgress: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType = "application/octet-stream".toMediaType()

        override fun contentLength(): Long = size

        override fun writeTo(sink: BufferedSink) {
            file.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)
                var sent = 0L
                while (sent < size) {
                    if (!job.isActive) throw InterruptedIOException("cancelled")
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - sent).toInt())
                    // A file that shrank since its size was taken cannot fill the declared length.
                    if (read < 0) throw IOException("file ended after $sent of $size bytes")
                    sink.write(buffer, 0, read)
                    sent += read
                    onProgress(sent)
                }
            }
        }
    }

    /** The text under [key]; null when it is missing, JSON null or empty. */
    fun str(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotEmpty() }

    /**
     * The time under [key] in epoch milliseconds: an ISO-8601 instant, or a number of
     * milliseconds. Null when it is missing or unreadable.
     */
    fun time(json: JSONObject, key: String): Long? {
        if (json.isNull(key)) return null
        return when (val value = json.opt(key)) {
            is Number -> value.toLong()
            is String -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            else -> null
        }
    }

    fun parseFixes(json: JSONObject): Fixes = Fixes(
        limit = json.optInt("limit", 0),
        left = json.optInt("left", 0),
        resetsAt = time(json, "resets_at")?.takeIf { it > 0 },
    )

    /**
     * Signed URLs carry their credentials in the query, and exception messages may quote the URL,
     * so only the kind of failure is logged.
     */
    fun logFailure(what: String, e: Exception) {
        Timber.tag("SupportApi").w("%s failed: %s", what, e.javaClass.simpleName)
    }
    /**
     * Download a signed https URL to [destination].
     *
     * Streams the body while holding a SHA-256 digest, and only returns Success (with the hex digest)
     * after the whole body has been written.
     *
     * On any failure the partial [destination] is deleted before returning. Coroutine cancellation is
     * checked on every read and rethrown so structured concurrency holds.
     */
    internal suspend fun downloadSigned(
        url: String,
        destination: File,
        maxBytes: Long,
        client: OkHttpClient,
        onProgress: ((Float) -> Unit)? = null,
    ): ApiResult<String> {
        // Non-https URLs are rejected before any request, reported as a local 400 rather than a
        // network error.
        if (!url.startsWith("https://")) return ApiResult.HttpError(400, "bad_url")
        return try {
            destination.parentFile?.mkdirs()
            // The job is captured here so the read loop can poll cancellation without suspending.
            val parent = coroutineContext.job
            val request = Request.Builder().url(url).get().build()
            val (sha256, code) = client.newCall(request).executeCancellable { response ->
                if (!response.isSuccessful) {
                    null to response.code
                } else {
                    // This is -1 when the length is unknown. Then only the running count enforces the
                    // limit, and no progress is reported.
                    val declared = response.body!!.contentLength()
                    if (declared > maxBytes) {
                        throw IOException("download of $declared bytes exceeds $maxBytes")
                    }

                    val digest = MessageDigest.getInstance("SHA-256")
                    val hex = response.body!!.byteStream().use { stream ->
                        destination.outputStream().use { out ->
                            val buffer = ByteArray(256 * 1024)
                            var written = 0L
                            while (true) {
                                // InterruptedIOException lands in the generic catch, where
                                // ensureActive turns it back into cancellation.
                                if (!parent.isActive) throw InterruptedIOException("cancelled")
                                val read = stream.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                written += read
                                // The check runs after the write, so the file can briefly exceed the
                                // limit by one buffer before it is deleted.
                                if (written > maxBytes) throw IOException("download exceeds $maxBytes bytes")
                                if (declared > 0 && onProgress != null) {
                                    // For example, 512 KiB written of 2 MiB declared gives 0.25. The
                                    // value is clamped because a body can run past its declared
                                    // length.
                                    onProgress((written.toFloat() / declared.toFloat()).coerceIn(0f, 1f))
                                }
                            }
                        }
                        // This yields lowercase hex, 64 characters.
                        digest.digest().joinToString("") { "%02x".format(it) }
                    }
                    hex to response.code
                }
            }
            // A null digest means a non-2xx status. Any file left from an earlier attempt is still
            // removed.
            if (sha256 == null) {
                destination.delete()
                Timber.tag("SupportApi").w("signed download HTTP $code")
                ApiResult.HttpError(code, "")
            } else {
                ApiResult.Success(sha256)
            }
        } catch (e: CancellationException) {
            destination.delete()
            throw e
        } catch (e: Exception) {
            destination.delete()
            coroutineContext.ensureActive()
            SupportApi.logFailure("signed download", e)
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Resume a signed download from [offset] by appending the remaining bytes to [destination].
     * Returns the number of bytes appended by this call, unverified.
     */
    internal suspend fun downloadSignedTail(
        url: String,
        destination: File,
        offset: Long,
        maxBytes: Long,
        client: OkHttpClient,
    ): ApiResult<Long> {
        if (!url.startsWith("https://")) return ApiResult.HttpError(400, "bad_url")
        return try {
            val parent = coroutineContext.job
            // The range is open-ended, asking for everything from the offset onward.
            val request = Request.Builder().url(url).header("Range", "bytes=$offset-").get().build()
            val (total, code) = client.newCall(request).executeCancellable { response ->
                if (response.code != 206 || !(response.header("Content-Range") ?: "").startsWith("bytes $offset-")) {
                    null to response.code
                } else {
                    response.body!!.byteStream().use { stream ->
                        FileOutputStream(destination, true).use { out ->
                            val buffer = ByteArray(256 * 1024)
                            var written = 0L
                            while (true) {
                                if (!parent.isActive) throw InterruptedIOException("cancelled")
                                val read = stream.read(buffer)
                                if (read < 0) break
                                // The count is checked before writing, so this call never appends more
                                // than maxBytes.
                                written += read
                                if (written > maxBytes) throw IOException("download exceeds $maxBytes bytes")
                                out.write(buffer, 0, read)
                            }
                            // This counts only the bytes this call appended. The full file length is
                            // offset plus this value.
                            written to response.code
                        }
                    }
                }
            }
            if (total == null) {
                Timber.tag("SupportApi").w("signed range download HTTP $code")
                ApiResult.HttpError(code, "")
            } else {
                ApiResult.Success(total)
            }
        } catch (e: CancellationException) {
            // Unlike the full download, nothing is deleted on any failure. Bytes appended before the
            // error stay in the file.
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            SupportApi.logFailure("signed range download", e)
            ApiResult.NetworkError(e)
        }
    }

    /**
     * POST /api/app/conversations/:id/fix-request with an empty JSON body and the feature header.
     * Only the status code and the error reason are logged.
     */
    internal suspend fun fixRequest(id: String): SupportApi.FixRequestResult {
        return try {
            // A null result means no signed-in session, so no request outcome is parsed.
            val raw = AccountApi.sendAuthorized(
                build = {
                    url("$BASE/api/app/conversations/$id/fix-request")
                        .header("x-gn-features", FEATURES)
                        .post("{}".toRequestBody(SupportApi.JSON_TYPE))
                },
                read = { response -> SupportApi.Raw(response.code, response.body!!.string()) },
            ) ?: return SupportApi.FixRequestResult.Failed("not_signed_in")

            // A non-JSON body yields null, so every field below falls back to its default.
            val json = runCatching { JSONObject(raw.body) }.getOrNull()
            if (raw.code in 200..299) {
                val fixes = json?.optJSONObject("fixes")?.let(SupportApi::parseFixes)
                SupportApi.FixRequestResult.Started(
                    fixes = fixes,
                    prompted = json?.optBoolean("prompted", false) ?: false,
                )
            } else {
                // falls back to "reason" when the response has no "error" field
                val err = json?.let { SupportApi.str(it, "error") ?: SupportApi.str(it, "reason") }
                Timber.tag("SupportApi").w("fix-request HTTP ${raw.code}: $err")
                // Both upgrade_required and no_subscription map to UpgradeRequired. If neither error
                // field is present, err is null and the result is Failed(null).
                when (err) {
                    "upgrade_required", "no_subscription" -> SupportApi.FixRequestResult.UpgradeRequired
                    "fix_in_progress" -> SupportApi.FixRequestResult.InProgress
                    "fix_quota" -> SupportApi.FixRequestResult.Quota(
                        message = json?.let { SupportApi.str(it, "message") },
                        resetsAt = json?.let { SupportApi.time(it, "resets_at") }?.takeIf { it > 0 },
                    )
                    else -> SupportApi.FixRequestResult.Failed(err)
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown before the generic catch.
            throw e
        } catch (e: Exception) {
            SupportApi.logFailure("fix-request", e)
            SupportApi.FixRequestResult.Failed(null)
        }
    }

    // Read on every use, so a run or a test can point the relay at this machine.
    internal val BASE: String
        get() = JalmeTraApi.serverUrl(RELAY_URL_PROPERTY, "https://relay.example")

    // Feature flags advertised to the relay with the fix request.
    private const val FEATURES = "patches,components,fixes,registry,listing,components2"

    /**
     * PUT [file] to a signed https URL, with [sha256] sent as `x-sha256`. A 2xx maps to Success(Unit),
     * any other status to HttpError, and a transport failure to NetworkError.
     */
    internal suspend fun uploadToSignedUrl(
        putUrl: String,
        sha256: String,
        file: File,
        size: Long,
        onProgress: (Long) -> Unit,
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // A non-https URL is refused before any request is built, and is reported as HTTP 400 with
        // "bad_url".
        if (!putUrl.startsWith("https://")) return@withContext ApiResult.HttpError(400, "bad_url")
        try {
            val request = Request.Builder()
                .url(putUrl)
                .header("x-sha256", sha256)
                .put(SupportApi.FileStreamBody(file, size, coroutineContext.job, onProgress))
                .build()
            // The response is closed before its status is evaluated.
            val code = transferClient.newCall(request).execute().use { response -> response.code }
            if (code in 200..299) ApiResult.Success(Unit)
            else {
                Timber.tag("SupportApi").w("signed upload HTTP %d", code)
                ApiResult.HttpError(code, "")
            }
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below never reports a cancelled upload as a NetworkError.
            throw e
        } catch (e: Exception) {
            // If the job was cancelled while the call failed, this throws cancellation instead of
            // returning NetworkError.
            coroutineContext.ensureActive()
            logFailure("signed upload", e)
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Posts a debug report: the person's [issue] text, the report's [header] and its [files], as a
     * new conversation, or into the conversation [conversationId]. Null when signed out; network
     * failures are thrown.
     */
    internal suspend fun sendReport(conversationId: String?, issue: String, header: JSONObject, files: List<File>): Raw? =
        AccountApi.sendAuthorized(
            build = {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("issue", issue)
                    .addFormDataPart("header", null, header.toString().toRequestBody(JSON_TYPE))
                for (file in files.filter { it.isFile }) {
                    body.addFormDataPart("files", file.name, file.asRequestBody("text/plain".toMediaType()))
                }
                url(if (conversationId == null) "$BASE/api/app/reports" else "$BASE/api/app/conversations/$conversationId/reports")
                    .post(body.build())
            },
            read = { response -> Raw(response.code, response.body!!.string()) },
        )

    /** Sends [body] (JSON) to [path] of the relay, or reads it when [body] is null; null when signed out or unreachable. */
    internal suspend fun call(path: String, body: JSONObject?): Raw? = try {
        AccountApi.sendAuthorized(
            build = { url("$BASE$path").also { if (body != null) it.post(body.toString().toRequestBody(JSON_TYPE)) } },
            read = { response -> Raw(response.code, response.body!!.string()) },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logFailure(path.substringAfterLast('/'), e)
        null
    }

    /** The conversation [id] with its messages; null when it can't be read. */
    internal suspend fun thread(id: String): Thread? {
        val raw = call("/api/app/conversations/$id", null)?.takeIf { it.code in 200..299 } ?: return null
        return runCatching { parseThread(id, JSONObject(raw.body)) }.getOrNull()
    }

    /** Posts [text] into the conversation [id]; the message as the relay stored it, or null. */
    internal suspend fun postMessage(id: String, text: String): Posted? {
        val raw = call("/api/app/conversations/$id/messages", JSONObject().put("text", text))
            ?.takeIf { it.code in 200..299 } ?: return null
        val json = runCatching { JSONObject(raw.body) }.getOrNull()
        return Posted(json?.let { str(it, "id") } ?: "", json?.let { str(it, "kind") } ?: "user", json?.let { str(it, "text") } ?: text)
    }

    internal fun parseThread(id: String, json: JSONObject): Thread {
        val messages = json.optJSONArray("messages")
        return Thread(
            Conversation(str(json, "id") ?: id, str(json, "outcome"), str(json, "progress")),
            (0 until (messages?.length() ?: 0)).mapNotNull { i -> messages!!.optJSONObject(i)?.let(::parseMessage) },
            json.optJSONObject("fixes")?.let(::parseFixes),
            str(json, "app_id"),
        )
    }

    private fun parseMessage(json: JSONObject): Message {
        val files = json.optJSONArray("attachments")
        fun card(key: String) = json.optJSONObject(key)?.let { o ->
            cardClean(o.cardText("title"), 120)?.let { Card(it, cardClean(o.cardText("detail"), 600)) }
        }
        return Message(
            id = str(json, "id") ?: "",
            kind = str(json, "kind") ?: "agent",
            text = json.optString("text"),
            attachments = (0 until (files?.length() ?: 0)).mapNotNull { i ->
                files!!.optJSONObject(i)?.let { a ->
                    str(a, "url")?.let { Attachment(str(a, "name") ?: it.substringAfterLast('/'), it, a.optLong("size")) }
                }
            },
            suggestion = SupportSuggestion.parse(json.optJSONObject("suggestion")),
            filesRequest = SupportFilesRequest.parse(json.optJSONObject("files_request")),
            patch = card("patch"),
            component = card("component"),
        )
    }
}

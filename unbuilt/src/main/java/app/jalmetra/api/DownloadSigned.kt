package app.jalmetra.api

import app.jalmetra.utils.executeCancellable
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Download a signed https URL to [destination].
 *
 * Streams the body while holding a SHA-256 digest, and only returns Success (with the hex digest)
 * after the whole body has been written.
 *
 * On any failure the partial [destination] is deleted before returning. Coroutine cancellation is
 * checked on every read and rethrown so structured concurrency holds.
 */
internal suspend fun CoroutineScope.downloadSigned(
    url: String,
    destination: File,
    client: OkHttpClient,
    maxBytes: Long,
    onProgress: ((Float) -> Unit)?,
): ApiResult {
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
                val declared = response.body.contentLength()
                if (declared > maxBytes) {
                    throw IOException("download of $declared bytes exceeds $maxBytes")
                }

                val digest = MessageDigest.getInstance("SHA-256")
                val hex = response.body.byteStream().use { stream ->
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

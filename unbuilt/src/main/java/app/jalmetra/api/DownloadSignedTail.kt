package app.jalmetra.api

import app.jalmetra.utils.executeCancellable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Resume a signed download from [offset] by appending the remaining bytes to [destination].
 * Returns the number of bytes appended by this call, unverified.
 */
internal suspend fun CoroutineScope.downloadSignedTail(
    url: String,
    offset: Long,
    client: OkHttpClient,
    destination: File,
    maxBytes: Long,
): ApiResult {
    if (!url.startsWith("https://")) return ApiResult.HttpError(400, "bad_url")
    return try {
        val parent = coroutineContext.job
        // The range is open-ended, asking for everything from the offset onward.
        val request = Request.Builder().url(url).header("Range", "bytes=$offset-").get().build()
        val (total, code) = client.newCall(request).executeCancellable { response ->
            if (response.code != 206 || !(response.header("Content-Range") ?: "").startsWith("bytes $offset-")) {
                null to response.code
            } else {
                response.body.byteStream().use { stream ->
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

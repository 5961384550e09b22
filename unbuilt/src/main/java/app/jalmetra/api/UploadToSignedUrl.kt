package app.jalmetra.api

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber

/**
 * PUT [file] to a signed https URL, with [sha256] sent as `x-sha256`. A 2xx maps to Success(Unit),
 * any other status to HttpError, and a transport failure to NetworkError.
 */
internal suspend fun SupportApi.uploadToSignedUrl(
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

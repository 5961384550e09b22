package app.jalmetra.api

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a debug report to the support relay, which posts it in a thread on the support Discord.
 * The relay token that linking a Discord account stored authorizes it.
 */
object DebugReportApi {
    private val TEXT = "text/plain".toMediaType()

    sealed class SubmitResult {
        data class Success(val threadUrl: String) : SubmitResult()

        /** The relay refused the report; [reason] is its code ("not_linked", "no_subscription" ...) or "". */
        data class Forbidden(val reason: String) : SubmitResult()

        data class Failure(val message: String) : SubmitResult()
    }

    /** Posts [header] and the log, with the perf and logcat files when they exist. */
    suspend fun submit(
        header: JSONObject,
        logFile: File,
        token: String,
        perfFile: File,
        logcatFile: File,
    ): SubmitResult = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("header", null, header.toString().toRequestBody(SupportApi.JSON_TYPE))
            .addFormDataPart("log", logFile.name, logFile.asRequestBody(TEXT))
            .also { parts ->
                // A report may lack its perf and logcat captures.
                if (perfFile.isFile) parts.addFormDataPart("perf", perfFile.name, perfFile.asRequestBody(TEXT))
                if (logcatFile.isFile) parts.addFormDataPart("logcat", logcatFile.name, logcatFile.asRequestBody(TEXT))
            }
            .build()
        val request = Request.Builder()
            .url("${SupportApi.BASE}/api/app/debug-reports")
            .post(body)
            .also { if (token.isNotEmpty()) it.header("Authorization", "Bearer $token") }
            .build()
        try {
            SupportApi.transferClient.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                when {
                    response.isSuccessful ->
                        json?.let { SupportApi.str(it, "thread_url") }?.let { SubmitResult.Success(it) }
                            ?: SubmitResult.Failure("no thread in the answer")
                    response.code == 401 || response.code == 403 -> SubmitResult.Forbidden(
                        json?.let { SupportApi.str(it, "error") ?: SupportApi.str(it, "reason") } ?: "",
                    )
                    else -> SubmitResult.Failure("HTTP ${response.code}")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SupportApi.logFailure("debug report", e)
            SubmitResult.Failure(e.javaClass.simpleName)
        }
    }
}

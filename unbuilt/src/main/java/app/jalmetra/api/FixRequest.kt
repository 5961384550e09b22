package app.jalmetra.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * POST /api/app/conversations/:id/fix-request with an empty JSON body and the feature header.
 * Only the status code and the error reason are logged.
 */
internal suspend fun CoroutineScope.fixRequest(id: String): SupportApi.FixRequestResult {
    return try {
        // A null result means no signed-in session, so no request outcome is parsed.
        val raw = AccountApi.sendAuthorized(
            build = {
                url("$BASE/api/app/conversations/$id/fix-request")
                    .header("x-gn-features", FEATURES)
                    .post("{}".toRequestBody(SupportApi.JSON_TYPE))
            },
            read = { response -> SupportApi.Raw(response.code, response.body.string()) },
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

private const val BASE = "https://relay.example"

// Feature flags advertised to the relay with the fix request.
private const val FEATURES = "patches,components,fixes,registry,listing,components2"

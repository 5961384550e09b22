package app.jalmetra.service.gog

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * Resolves a GOG **downlink** URL into its JSON descriptor.
 *
 * Only URLs on gog.com are requested. The stored credentials are sent as a bearer token; a 401
 * on the first attempt refreshes the credentials and retries once. The response counts as a
 * descriptor only when it carries a non-empty `downlink` field.
 */
suspend fun resolveDownlink(
    downlinkUrl: String,
    context: Context,
): Result<JSONObject> = withContext(Dispatchers.IO) {
    // Checked before any request, so the bearer token is never sent to another host.
    if (!isTrustedGogUrl(downlinkUrl)) {
        return@withContext Result.failure(Exception("Refusing downlink outside gog.com: $downlinkUrl"))
    }
    try {
        val url = downlinkUrl
        var attempt = 0
        while (attempt < 2) {
            // Credentials are re-read on every pass so the retry sends the refreshed token.
            val bearer = GOGAuthManager.getStoredCredentials(context).getOrElse {
                return@withContext Result.failure(Exception("Not authenticated"))
            }.accessToken
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $bearer")
                .addHeader("User-Agent", "JalmeTra/1.0")
                .get()
                .build()

            val result = httpClient.newCall(request).execute().let { response ->
                response.use { resp ->
                    // null signals "refresh the token and try again"
                    if (resp.code == 401 && attempt == 0) {
                        // Only the first 401 asks for a refresh; a 401 on the retry becomes an
                        // "HTTP 401" failure.
                        return@use null
                    }
                    if (!resp.isSuccessful) {
                        return@use Result.failure(Exception("Failed to resolve downlink: HTTP ${resp.code}"))
                    }
                    // An empty or non-JSON body makes JSONObject throw, which the catch below
                    // turns into a failure.
                    val parsed = JSONObject(resp.body?.string().orEmpty())
                    if (parsed.optString("downlink", "").isEmpty()) {
                        return@use Result.failure(Exception("Downlink response has no downlink"))
                    }
                    Result.success(parsed)
                }
            }
            if (result != null) return@withContext result

            GOGAuthManager.refreshStoredCredentials(context).getOrElse {
                return@withContext Result.failure(Exception("Downlink unauthorized and token refresh failed"))
            }
            attempt++
        }
        Result.failure(Exception("Downlink unauthorized"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("GOG").e(e, "Exception resolving downlink: ${e.message}")
        Result.failure(e)
    }
}

package app.jalmetra.service.gog

import android.content.Context

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

/** The signed-in GOG account: its tokens and user id. */
data class GOGCredentials(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val expiresAt: Long,
)

/**
 * Signs in to GOG and keeps the account's tokens in the auth file ([getAuthConfigPath]), under the
 * entry "GOG_CLIENT_ID": `access_token`, `refresh_token`, `user_id`, `expires_in` and `loginTime`
 * (seconds), the form the Galaxy service reads too.
 */
object GOGAuthManager {
    private const val ENTRY = "GOG_CLIENT_ID"

    fun getAuthConfigPath(context: Context): String = File(context.filesDir, "gog/auth.json").path

    fun isLoggedIn(context: Context): Boolean = readEntry(context)?.optString("refresh_token").orEmpty().isNotEmpty()

    /** Exchanges the code from GOG's sign-in page for the account's tokens and stores them. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<GOGCredentials> =
        requestToken(context, "authorization_code", "code" to code, "redirect_uri" to GOGConstants.REDIRECT_URI)

    /** The stored credentials, refreshed first when the access token has expired. */
    suspend fun getStoredCredentials(context: Context): Result<GOGCredentials> {
        val entry = readEntry(context) ?: return Result.failure(IllegalStateException("Not signed in to GOG"))
        val credentials = entry.toCredentials()
        // A minute of margin, so a token does not expire on its way.
        if (System.currentTimeMillis() / 1000 < credentials.expiresAt - 60) return Result.success(credentials)
        return refreshStoredCredentials(context)
    }

    suspend fun refreshStoredCredentials(context: Context): Result<GOGCredentials> {
        val refreshToken = readEntry(context)?.optString("refresh_token").orEmpty()
        if (refreshToken.isEmpty()) return Result.failure(IllegalStateException("Not signed in to GOG"))
        return requestToken(context, "refresh_token", "refresh_token" to refreshToken)
    }

    fun logout(context: Context) {
        File(getAuthConfigPath(context)).delete()
    }

    private suspend fun requestToken(
        context: Context,
        grantType: String,
        vararg extra: Pair<String, String>,
    ): Result<GOGCredentials> = withContext(Dispatchers.IO) {
        try {
            val url = "${GOGConstants.authUrl}/token".toHttpUrl().newBuilder()
                .addQueryParameter("client_id", GOGConstants.CLIENT_ID)
                .addQueryParameter("client_secret", GOGConstants.CLIENT_SECRET)
                .addQueryParameter("grant_type", grantType)
                .apply { extra.forEach { (name, value) -> addQueryParameter(name, value) } }
                .build()
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code, "GOG sign-in failed: HTTP ${response.code}")
                val json = JSONObject(response.body?.string().orEmpty())
                val entry = JSONObject()
                    .put("access_token", json.getString("access_token"))
                    .put("refresh_token", json.getString("refresh_token"))
                    .put("user_id", json.optString("user_id"))
                    .put("expires_in", json.optInt("expires_in", 3600))
                    .put("loginTime", System.currentTimeMillis() / 1000.0)
                val file = File(getAuthConfigPath(context))
                file.parentFile?.mkdirs()
                file.writeText(JSONObject().put(ENTRY, entry).toString())
                Result.success(entry.toCredentials())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("GOG").w(e, "GOG token request ($grantType) failed")
            Result.failure(e)
        }
    }

    private fun readEntry(context: Context): JSONObject? =
        runCatching { JSONObject(File(getAuthConfigPath(context)).readText()).optJSONObject(ENTRY) }.getOrNull()

    private fun JSONObject.toCredentials() = GOGCredentials(
        accessToken = optString("access_token"),
        refreshToken = optString("refresh_token"),
        userId = optString("user_id"),
        expiresAt = optDouble("loginTime", 0.0).toLong() + optInt("expires_in", 0),
    )
}

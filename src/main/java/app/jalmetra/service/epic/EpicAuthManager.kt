package app.jalmetra.service.epic

import android.content.Context

import app.jalmetra.utils.Net

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

/**
 * Signs in to Epic and keeps the account's tokens in an app-private file, as the token answer
 * gave them plus the time they run out.
 */
object EpicAuthManager {
    private fun file(context: Context) = File(context.filesDir, "epic/credentials.json")

    /** The stored account, whether or not its access token is still valid; null when none. */
    fun loadCredentials(context: Context): EpicAuthResponse? =
        runCatching { parse(JSONObject(file(context).readText())) }.getOrNull()

    fun isLoggedIn(context: Context): Boolean = loadCredentials(context) != null

    /** Exchanges the code from Epic's sign-in page for the account's tokens and stores them. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<EpicAuthResponse> =
        requestToken(context, "grant_type" to "authorization_code", "code" to code)

    /** The stored account, refreshed first when its access token has expired. */
    suspend fun getStoredCredentials(context: Context): Result<EpicAuthResponse> {
        val credentials = loadCredentials(context) ?: return Result.failure(IllegalStateException("Not signed in to Epic"))
        if (System.currentTimeMillis() < credentials.expiresAt - 60_000) return Result.success(credentials)
        return requestToken(context, "grant_type" to "refresh_token", "refresh_token" to credentials.refreshToken)
    }

    /**
     * A token of the game client ([clientId], [clientSecret]) a title signs in to Epic with, for
     * the signed-in account: an exchange code of the launcher's session, traded at Epic's game
     * services for [deploymentId].
     */
    suspend fun gameClientToken(context: Context, clientId: String, clientSecret: String, deploymentId: String): Result<EpicAuthResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val launcher = getStoredCredentials(context).getOrThrow()
                val exchange = Net.http.newCall(
                    Request.Builder().url("${EpicConstants.accountUrl}/account/api/oauth/exchange")
                        .header("Authorization", "bearer ${launcher.accessToken}").build(),
                ).execute().use { response ->
                    if (!response.isSuccessful) error("Epic exchange code failed: HTTP ${response.code}")
                    JSONObject(response.body?.string().orEmpty()).getString("code")
                }
                val form = FormBody.Builder().add("grant_type", "exchange_code").add("exchange_code", exchange)
                    .add("deployment_id", deploymentId).build()
                Net.http.newCall(
                    Request.Builder().url("${EpicConstants.gameServicesUrl}/epic/oauth/v1/token")
                        .header("Authorization", Credentials.basic(clientId, clientSecret)).post(form).build(),
                ).execute().use { response ->
                    if (!response.isSuccessful) error("Epic game token failed: HTTP ${response.code}")
                    val json = JSONObject(response.body?.string().orEmpty())
                    EpicAuthResponse(
                        accessToken = json.getString("access_token"),
                        refreshToken = json.optString("refresh_token"),
                        accountId = json.optString("account_id", launcher.accountId),
                        displayName = launcher.displayName,
                        expiresAt = System.currentTimeMillis() + json.optInt("expires_in") * 1000L,
                        expiresIn = json.optInt("expires_in"),
                    )
                }
            }
        }

    fun logout(context: Context) {
        file(context).delete()
    }

    private suspend fun requestToken(context: Context, vararg fields: Pair<String, String>): Result<EpicAuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.add("token_type", "eg1").build()
                val request = Request.Builder()
                    .url("${EpicConstants.accountUrl}/account/api/oauth/token")
                    .header("Authorization", Credentials.basic(EpicConstants.CLIENT_ID, EpicConstants.CLIENT_SECRET))
                    .post(form)
                    .build()
                Net.http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) error("Epic sign-in failed: HTTP ${response.code}")
                    val json = JSONObject(body)
                    json.put("expires_at_ms", System.currentTimeMillis() + json.optInt("expires_in", 0) * 1000L)
                    val file = file(context)
                    file.parentFile?.mkdirs()
                    file.writeText(json.toString())
                    Result.success(parse(json))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag("Epic").w(e, "Epic token request failed")
                Result.failure(e)
            }
        }

    private fun parse(json: JSONObject) = EpicAuthResponse(
        accessToken = json.getString("access_token"),
        refreshToken = json.optString("refresh_token"),
        accountId = json.optString("account_id"),
        displayName = json.optString("displayName"),
        expiresAt = json.optLong("expires_at_ms"),
        expiresIn = json.optInt("expires_in"),
    )
}

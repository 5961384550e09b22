package app.jalmetra.service.ea

import android.content.Context

import app.jalmetra.utils.Net

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

/**
 * Signs in to EA and keeps the account's tokens and name in an app-private file. The sign-in page
 * ([loginUrl]) hands back a code, which [authenticateWithCode] exchanges.
 */
object EaAuthManager {
    // The EA app's public client, the one EA's sign-in page hands codes to.
    private const val CLIENT_ID = "JUNO_PC_CLIENT"
    private const val CLIENT_SECRET = "4mRLtYMb6vq9qglomWEaT4ChxsXWcyqbQpuBNfMPOYOiDmYYQmjuaBsF2Zp0RyVeWkfqhE9TuGgAw7te"
    const val REDIRECT_URI = "qrc:///html/login_successful.html"

    /** What a sign-in gives: the account's name as EA shows it. */
    data class Account(val displayName: String)

    val loginUrl: String
        get() = "${EaGraphQl.host("https://accounts.ea.com")}/connect/auth?client_id=$CLIENT_ID&response_type=code" +
            "&redirect_uri=${java.net.URLEncoder.encode(REDIRECT_URI, "UTF-8")}"

    private fun file(context: Context) = File(context.filesDir, "ea/credentials.json")

    private fun stored(context: Context): JSONObject? = runCatching { JSONObject(file(context).readText()) }.getOrNull()

    fun isLoggedIn(context: Context): Boolean = stored(context)?.optString("refresh_token").orEmpty().isNotEmpty()

    fun displayName(context: Context): String? = stored(context)?.optString("display_name")?.takeIf { it.isNotEmpty() }

    /** The account's persona id, as EA's cloud names it. */
    fun userId(context: Context): String = stored(context)?.optString("user_id").orEmpty()

    fun logout(context: Context) {
        file(context).delete()
    }

    /** A valid access token, renewed first when it has run out; throws when not signed in. Blocks on the network. */
    fun accessToken(context: Context): String {
        val stored = stored(context) ?: throw IllegalStateException("Not signed in to EA")
        if (System.currentTimeMillis() < stored.optLong("expires_at") - 60_000) return stored.getString("access_token")
        return requestToken(context, "grant_type" to "refresh_token", "refresh_token" to stored.getString("refresh_token"))
            .getString("access_token")
    }

    /** Exchanges the code from EA's sign-in page for the account's tokens and stores them with its name. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<Account> = withContext(Dispatchers.IO) {
        try {
            val token = requestToken(context, "grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT_URI)
                .getString("access_token")
            val player = runCatching {
                EaGraphQl.post(token, "getMe", "query getMe { me { player { displayName pd } } }")
                    .optJSONObject("me")?.optJSONObject("player")
            }.getOrNull()
            val name = player?.optString("displayName").orEmpty()
            val stored = stored(context)!!.put("display_name", name).put("user_id", player?.optString("pd").orEmpty())
            file(context).writeText(stored.toString())
            Result.success(Account(name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("EA").w(e, "EA sign-in failed")
            Result.failure(e)
        }
    }

    private fun requestToken(context: Context, vararg fields: Pair<String, String>): JSONObject {
        val form = FormBody.Builder().add("client_id", CLIENT_ID).add("client_secret", CLIENT_SECRET)
            .apply { fields.forEach { (name, value) -> add(name, value) } }.build()
        val request = Request.Builder().url("${EaGraphQl.host("https://accounts.ea.com")}/connect/token").post(form).build()
        val json = Net.http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("EA token request failed: HTTP ${response.code}")
            JSONObject(text)
        }
        val stored = (stored(context) ?: JSONObject())
            .put("access_token", json.getString("access_token"))
            .put("refresh_token", json.optString("refresh_token").ifEmpty { stored(context)?.optString("refresh_token").orEmpty() })
            .put("expires_at", System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000)
        file(context).apply { parentFile?.mkdirs() }.writeText(stored.toString())
        return stored
    }
}

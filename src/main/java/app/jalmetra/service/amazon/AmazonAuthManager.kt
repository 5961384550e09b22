package app.jalmetra.service.amazon

import android.content.Context
import android.util.Base64

import app.jalmetra.data.AmazonCredentials
import app.jalmetra.utils.Net

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Signs in to Amazon Games as a registered device and keeps its [AmazonCredentials] in an
 * app-private file. The sign-in page is opened with a PKCE challenge ([loginUrl]); the code it
 * hands back registers this device ([authenticateWithCode]).
 */
object AmazonAuthManager {
    /** The system property that replaces every Amazon host, e.g. `http://127.0.0.1:8080`. */
    const val URL_PROPERTY = "jalmetra.amazon.url"

    // The Amazon Games launcher's device type, which its client id is made from.
    private const val DEVICE_TYPE = "A2UMVHOX7UP4V7"

    private fun host(default: String): String = System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: default

    val apiUrl: String get() = host("https://api.amazon.com")
    val gamingUrl: String get() = host("https://gaming.amazon.com")

    private fun file(context: Context) = File(context.filesDir, "amazon/credentials.json")
    private fun pendingFile(context: Context) = File(context.filesDir, "amazon/pending_login.json")

    fun isLoggedIn(context: Context): Boolean = loadCredentials(context) != null

    fun loadCredentials(context: Context): AmazonCredentials? = runCatching {
        val json = JSONObject(file(context).readText())
        AmazonCredentials(
            json.getString("access_token"), json.getString("refresh_token"), json.getString("device_serial"),
            json.getString("client_id"), json.getLong("expires_at"),
        )
    }.getOrNull()

    /** The sign-in page for a new device serial and code verifier, which are kept until the code comes back. */
    fun loginUrl(context: Context): String {
        val serial = UUID.randomUUID().toString().replace("-", "").uppercase()
        val clientId = "$serial#$DEVICE_TYPE".toByteArray().joinToString("") { "%02x".format(it) }
        val verifier = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        pendingFile(context).apply { parentFile?.mkdirs() }
            .writeText(JSONObject().put("device_serial", serial).put("client_id", clientId).put("code_verifier", verifier).toString())
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        return host("https://www.amazon.com") + "/ap/signin?openid.ns=http://specs.openid.net/auth/2.0&openid.mode=checkid_setup" +
            "&openid.oa2.response_type=code&openid.oa2.code_challenge_method=S256&openid.oa2.code_challenge=$challenge" +
            "&openid.oa2.client_id=device:$clientId&openid.oa2.scope=device_auth_access&pageId=amzn_sonic_games_launcher" +
            "&openid.return_to=https://www.amazon.com/ap/maplanding&openid.assoc_handle=amzn_sonic_games_launcher"
    }

    /** Registers this device with the code from the sign-in page and stores its tokens. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<AmazonCredentials> = call {
        val pending = runCatching { JSONObject(pendingFile(context).readText()) }.getOrNull()
        val serial = pending?.optString("device_serial") ?: UUID.randomUUID().toString().replace("-", "").uppercase()
        val clientId = pending?.optString("client_id") ?: "$serial#$DEVICE_TYPE".toByteArray().joinToString("") { "%02x".format(it) }
        val body = JSONObject()
            .put("auth_data", JSONObject()
                .put("authorization_code", code)
                .put("client_domain", "DeviceLegacy")
                .put("client_id", clientId)
                .put("code_algorithm", "SHA-256")
                .put("code_verifier", pending?.optString("code_verifier").orEmpty())
                .put("use_global_authentication", false))
            .put("registration_data", JSONObject()
                .put("app_name", "AGSLauncher for Windows")
                .put("app_version", "1.0.0")
                .put("device_model", "Windows")
                .put("device_serial", serial)
                .put("device_type", DEVICE_TYPE)
                .put("domain", "Device")
                .put("os_version", "10.0.19044.0"))
            .put("requested_extensions", JSONArray().put("customer_info").put("device_info"))
            .put("requested_token_type", JSONArray().put("bearer"))
        val bearer = post("$apiUrl/auth/register", body).getJSONObject("response").getJSONObject("success")
            .getJSONObject("tokens").getJSONObject("bearer")
        pendingFile(context).delete()
        save(context, AmazonCredentials(bearer.getString("access_token"), bearer.getString("refresh_token"), serial, clientId, expiry(bearer)))
    }

    /** The stored credentials, their access token renewed first when it has run out. */
    suspend fun getStoredCredentials(context: Context): Result<AmazonCredentials> {
        val credentials = loadCredentials(context) ?: return Result.failure(IllegalStateException("Not signed in to Amazon"))
        if (System.currentTimeMillis() < credentials.expiresAt - 60_000) return Result.success(credentials)
        return call {
            val body = JSONObject()
                .put("source_token", credentials.refreshToken)
                .put("source_token_type", "refresh_token")
                .put("requested_token_type", "access_token")
                .put("app_name", "AGSLauncher for Windows")
                .put("app_version", "1.0.0")
            val answer = post("$apiUrl/auth/token", body)
            save(context, credentials.copy(accessToken = answer.getString("access_token"), expiresAt = expiry(answer)))
        }
    }

    fun logout(context: Context) {
        file(context).delete()
    }

    private fun expiry(token: JSONObject) = System.currentTimeMillis() + token.optLong("expires_in", 3600) * 1000

    private fun save(context: Context, credentials: AmazonCredentials): AmazonCredentials {
        file(context).apply { parentFile?.mkdirs() }.writeText(
            JSONObject()
                .put("access_token", credentials.accessToken)
                .put("refresh_token", credentials.refreshToken)
                .put("device_serial", credentials.deviceSerial)
                .put("client_id", credentials.clientId)
                .put("expires_at", credentials.expiresAt)
                .toString(),
        )
        return credentials
    }

    private suspend fun <T> call(block: () -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("Amazon").w(e, "Amazon sign-in request failed")
            Result.failure(e)
        }
    }

    /** POSTs [body] as JSON with [headers]; a status other than 2xx throws. */
    internal fun post(url: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject {
        val request = Request.Builder().url(url)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return Net.http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Amazon request failed: HTTP ${response.code} for ${request.url.encodedPath}")
            JSONObject(text)
        }
    }
}

package app.jalmetra.api

import app.jalmetra.utils.Net
import app.jalmetra.utils.PlayIntegrity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's own web API: where it is, the client its calls share, and the signed JSON POST they
 * send. Every server address of the api package is read through [serverUrl], so a run or a test
 * can point it at another host (the stand-in server on this machine) with a system property.
 */
object JalmeTraApi {
    /** The system property that replaces [BASE_URL], e.g. `http://127.0.0.1:8080`. */
    const val BASE_URL_PROPERTY = "jalmetra.api.url"

    private const val DEFAULT_BASE_URL = "https://api.service.example"

    private val JSON = "application/json".toMediaType()

    /** Read on every use, so a changed setting applies to the requests after it. */
    val BASE_URL: String
        get() = serverUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL)

    val httpClient: OkHttpClient
        get() = Net.http

    /**
     * A JSON POST to [url]. The body is serialized once and the integrity token is asked for over
     * exactly those bytes; the account's bearer token goes with it when there is one. Either header
     * is left off when its token is null, and the request is still sent.
     */
    suspend fun buildPostRequest(url: String, body: JSONObject): Request {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val integrityToken = PlayIntegrity.requestToken(bytes)
        val accessToken = AccountApi.currentAccessTokenOrNull()
        return Request.Builder()
            .url(url)
            .post(bytes.toRequestBody(JSON))
            .apply {
                if (integrityToken != null) header("X-Integrity-Token", integrityToken)
                if (accessToken != null) header("Authorization", "Bearer $accessToken")
            }
            .build()
    }

    /** The value of the system property [property] when a run or a test sets one, else [default]. */
    internal fun serverUrl(property: String, default: String): String =
        System.getProperty(property)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default
}

package app.jalmetra.service.ea

import app.jalmetra.utils.Net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * EA's GraphQL API, through which the library, builds and art are read. Every EA host is read
 * through the system property [URL_PROPERTY], so a run or a test can point them all at one server
 * on this machine.
 */
object EaGraphQl {
    /** The system property that replaces every EA host, e.g. `http://127.0.0.1:8080`. */
    const val URL_PROPERTY = "jalmetra.ea.url"

    internal fun host(default: String): String = System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: default

    val url: String get() = host("https://service-aggregation-layer.juno.ea.com") + "/graphql"

    /** Runs [operation] with [variables] and returns its `data`; an answer with `errors` and no data throws. */
    fun post(token: String, operation: String, query: String, variables: JSONObject = JSONObject()): JSONObject {
        val body = JSONObject().put("operationName", operation).put("query", query).put("variables", variables)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return Net.http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("EA $operation failed: HTTP ${response.code}")
            val json = JSONObject(text)
            json.optJSONObject("data")
                ?: error("EA $operation failed: ${json.optJSONArray("errors")?.optJSONObject(0)?.optString("message") ?: "no data"}")
        }
    }
}

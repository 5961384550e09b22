/*
 * Uploads a gzip code map and its JSON metadata as one multipart POST and turns the reply into an
 * ApiResult. upload attaches an integrity token bound to the metadata bytes and, when a session
 * exists, a bearer token, then runs the call synchronously. A successful body goes through the
 * three internal helpers, which accept loosely typed JSON and normalise it. Failures come back as
 * HttpError or NetworkError instead of being thrown.
 */
package app.jalmetra.api

import app.jalmetra.utils.PlayIntegrity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Multipart uploader for /api/code-maps.
 */
object CodeMapApi {

    /**
     * Parsed upload reply; nullable fields are null when the server omits them or sends JSON null.
     */
    data class CodeMapResponse(
        val id: Long?,
        val key: String,
        val indirectBranches: Int?,
        val extensions: Int?,
        val captureOptions: Map<String, Any>?,
        val resetCapture: Boolean,
    )

    fun upload(meta: JSONObject, gzMap: File): ApiResult<CodeMapResponse> {
        val metaJson = meta.toString()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("meta", null, metaJson.toRequestBody("application/json".toMediaType()))
            .addFormDataPart("map", "map.bin.gz", gzMap.asRequestBody("application/gzip".toMediaType()))
            .build()
        /**
         * Blocks the calling thread until the token request finishes; a null token only drops the
         * header, so the upload still goes out.
         */
        val integrityToken = runBlocking(Dispatchers.IO) { PlayIntegrity.requestToken(metaJson.toByteArray()) }
        val builder = Request.Builder()
            .url("${JalmeTraApi.BASE_URL}/api/code-maps")
            .post(body)
        integrityToken?.let { builder.header("X-Integrity-Token", it) }
        /**
         * Also blocking; without an access token the request is sent with no Authorization header
         * instead of failing.
         */
        val token = runBlocking(Dispatchers.IO) { AccountApi.currentAccessTokenOrNull() }
        if (token != null) builder.header("Authorization", "Bearer $token")
        val request = builder.build()
        return try {
            val response = JalmeTraApi.httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val json = JSONObject(responseBody)
                // isNull is also true for a missing key, so an absent id yields null rather than
                // optLong's default of 0.
                val responseId = if (json.isNull("id")) null else json.optLong("id")
                val responseIndirectBranches = if (json.has("indirectBranches") && !json.isNull("indirectBranches")) json.optInt("indirectBranches") else null
                ApiResult.Success(CodeMapResponse(
                    id = responseId,
                    key = json.optString("key"),
                    indirectBranches = responseIndirectBranches,
                    extensions = extensionsOf(json),
                    captureOptions = captureOptionsOf(json),
                    resetCapture = resetCaptureOf(json),
                ))
            } else {
                val msg = try {
                    // Prefers error.message from a JSON error body; a non-JSON body throws inside
                    // the try and falls back to the raw text.
                    JSONObject(responseBody).optJSONObject("error")?.optString("message") ?: responseBody
                } catch (_: Exception) { responseBody }
                Timber.tag("JalmeTraApi").w("HTTP ${response.code}: $msg")
                ApiResult.HttpError(response.code, msg)
            }
        } catch (e: IOException) {
            Timber.tag("JalmeTraApi").e(e, "Network error: ${e.message}")
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            Timber.tag("JalmeTraApi").e(e, "Unexpected error: ${e.message}")
            ApiResult.NetworkError(e)
        }
    }

    // True only when the response carries resetCapture as boolean true.
    internal fun resetCaptureOf(json: JSONObject): Boolean = json.opt("resetCapture") == true

    // String, number and boolean entries of captureOptions, all as strings;
    // null when captureOptions is absent.
    internal fun captureOptionsOf(json: JSONObject): Map<String, Any>? {
        val obj = json.optJSONObject("captureOptions") ?: return null
        val map = linkedMapOf<String, Any>()
        for (key in obj.keys()) {
            val v = obj.opt(key)
            // Nested objects, arrays and nulls are dropped; e.g. {"rate":5,"on":true,"x":[1]}
            // gives {rate="5", on="true"}.
            when (v) {
                is String -> map[key] = v
                is Number, is Boolean -> map[key] = v.toString()
            }
        }
        return map
    }

    // Accepts a bitmask (a non-negative number) or an array of IDs, where
    // ID k in 1..31 maps to bit k-1; absent → null.
    internal fun extensionsOf(json: JSONObject): Int? {
        if (!json.has("extensions") || json.isNull("extensions")) return null
        val ext = json.opt("extensions")
        if (ext is JSONArray) {
            var mask = 0
            for (i in 0 until ext.length()) {
                // Entries that cannot be read as an int become 0 and, like IDs above 31, are
                // skipped; e.g. [1,3,40] gives 1 or 4 = 5.
                val e = ext.optInt(i, 0)
                if (e in 1..31) mask = mask or (1 shl (e - 1))
            }
            return mask
        }
        // A negative number gives null, a fractional one is truncated, and a string or object is
        // not a Number, so it also gives null.
        return (ext as? Number)?.toInt()?.takeIf { it >= 0 }
    }
}

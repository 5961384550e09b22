/*
 * Sends code-page data to the backend over OkHttp. lookup posts a JSON body through a request
 * built by JalmeTraApi, and upload sends a multipart form holding JSON metadata and a gzip file.
 * Both block the calling thread and map the outcome into ApiResult: Success with parsed JSON,
 * HttpError with the status and at most 200 body characters, or NetworkError for any thrown
 * exception.
 */
package app.jalmetra.api

import app.jalmetra.utils.PlayIntegrity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CodePageApi {
    fun lookup(body: JSONObject): ApiResult<JSONObject> {
        // runBlocking bridges the suspending request builder into this blocking function.
        val request = runBlocking(Dispatchers.IO) {
            JalmeTraApi.buildPostRequest("${JalmeTraApi.BASE_URL}/api/code-pages/lookup", body)
        }
        return try {
            JalmeTraApi.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) ApiResult.Success(JSONObject(text))
                else ApiResult.HttpError(response.code, text.take(200))
            }
        } catch (e: Exception) {
            // Also catches the JSONException thrown when a successful body is not a JSON object,
            // so that case is reported as NetworkError rather than Success.
            ApiResult.NetworkError(e)
        }
    }

    fun upload(meta: JSONObject, gzPages: File): ApiResult<JSONObject> {
        val metaJson = meta.toString()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("meta", null, metaJson.toRequestBody("application/json".toMediaType()))
            .addFormDataPart("pages", "pages.bin.gz", gzPages.asRequestBody("application/gzip".toMediaType()))
            .build()

        // The integrity token is requested over the same UTF-8 bytes of metaJson that are sent as
        // the meta part.
        val integrityToken = runBlocking(Dispatchers.IO) {
            PlayIntegrity.requestToken(metaJson.toByteArray(Charsets.UTF_8))
        }
        val authToken = runBlocking(Dispatchers.IO) {
            AccountApi.currentAccessTokenOrNull()
        }

        val request = Request.Builder()
            .url("${JalmeTraApi.BASE_URL}/api/code-pages")
            .post(body)
            .apply {
                // A null token leaves its header out instead of failing the upload.
                if (integrityToken != null) header("X-Integrity-Token", integrityToken)
                if (authToken != null) header("Authorization", "Bearer $authToken")
            }
            .build()

        return try {
            JalmeTraApi.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) ApiResult.Success(JSONObject(text))
                else ApiResult.HttpError(response.code, text.take(200))
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}

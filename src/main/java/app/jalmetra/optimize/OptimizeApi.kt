package app.jalmetra.optimize

import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import timber.log.Timber

/**
 * Backend calls for the optimize feature. Uses its own client derived from
 * `JalmeTraApi.httpClient` with a short connect timeout and a bounded call timeout, and runs
 * all network I/O on `Dispatchers.IO`.
 *
 * Requests are authenticated with the account access token when one is available. A `401` from
 * [post] throws [Unauthorized] so [nextRung] can report the user as signed out.
 */
object OptimizeApi {
    /**
     * Scope for [nextRung]'s requests. It is independent of any caller's scope, so an in-flight
     * request is not cancelled when the caller stops waiting on it; it is never cancelled itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client: OkHttpClient by lazy {
        // newBuilder shares the base client's connection pool and dispatcher. The call timeout
        // applies per attempt, so two attempts can take up to about 30 s.
        JalmeTraApi.httpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Builds a JSON POST to [path]. Adds a bearer token when the account has one; otherwise the
     * request is sent unauthenticated.
     */
    private suspend fun request(path: String, body: JSONObject): Request {
        val request = Request.Builder()
            .url(JalmeTraApi.BASE_URL + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
        AccountApi.currentAccessTokenOrNull()?.let { request.header("Authorization", "Bearer $it") }
        return request.build()
    }

    /**
     * An authenticated POST returning the parsed JSON body, or null on any non-2xx response or an
     * empty body. A `401` throws [Unauthorized] instead; network and parse failures also throw.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject? =
        withContext(Dispatchers.IO) {
            // use closes the response even when the body read or JSON parse throws.
            client.newCall(request(path, body)).execute().use { response ->
                if (response.code == 401) throw Unauthorized()
                if (!response.isSuccessful) {
                    Timber.tag("Optimize").w("POST $path failed: HTTP ${response.code}")
                    return@use null
                }
                val text = response.body?.string().orEmpty()
                // Text that is not a JSON object throws, and that counts as a failed attempt.
                if (text.isEmpty()) null else JSONObject(text)
            }
        }

    private class Unauthorized : Exception("HTTP 401")

    /**
     * Starts fetching a next-rung plan and returns its [Deferred] right away. Makes at most two
     * attempts; the second one is only made if the first failed and at least 2 s of [budgetMs]
     * remain. A `401` yields [NextRungResult.SignedOut] without retrying.
     */
    fun nextRung(body: JSONObject, budgetMs: Long): Deferred<NextRungResult> {
        /**
         * Taken before the coroutine starts, so any time spent waiting to be scheduled counts
         * against the budget.
         */
        val startedAt = System.currentTimeMillis()
        return scope.async {
            var result: NextRungResult = NextRungResult.Failed
            repeat(times = 2) { attempt ->
                if (attempt > 0) {
                    // Skip the retry when too little of the budget is left.
                    val remaining = budgetMs - (System.currentTimeMillis() - startedAt)
                    // Returns the first attempt's Failed. With a 5000 ms budget and a first
                    // attempt lasting 3500 ms, 1500 ms remain, so there is no retry.
                    if (remaining < 2_000L) return@async result
                }
                result = try {
                    post("/api/optimize/next-rung", body)
                        ?.let { NextRungResult.Answered(NextRungResponse.parse(it)) }
                        ?: NextRungResult.Failed
                } catch (e: Unauthorized) {
                    // This catch sits before the generic one so a 401 ends both attempts at once
                    // rather than being retried.
                    return@async NextRungResult.SignedOut
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag("Optimize").w(e, "next-rung attempt ${attempt + 1} failed")
                    NextRungResult.Failed
                }
                // Only Failed earns a second attempt; an Answered result is returned at once.
                if (result != NextRungResult.Failed) return@async result
            }
            result
        }
    }

    /**
     * Posts a telemetry batch and returns whether the response was successful. Failures are
     * logged and reported as `false` rather than thrown.
     */
    suspend fun postEvents(body: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            // This call does not go through post, so a 401 is reported as false like any other
            // non-2xx response.
            client.newCall(request("/api/optimize/events", body)).execute().use { response ->
                if (!response.isSuccessful) {
                    Timber.tag("Optimize").w("POST /api/optimize/events failed: HTTP ${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "optimize events failed")
            false
        }
    }

    /**
     * Posts the verification outcome, trying at most twice. Returns the acknowledgement once it
     * reports ok, or null if neither attempt produced one. A `401` is treated like any other
     * failure here.
     */
    suspend fun postOutcome(body: JSONObject): OutcomeAck? {
        repeat(2) {
            try {
                val json = post("/api/optimize/outcome", body)
                // json is null after a non-2xx response or an empty body.
                val ack = OutcomeAck.parse(json)
                // A non-ok ack leads to the second attempt.
                if (ack.ok) return ack
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag("Optimize").w(e, "outcome report failed")
            }
        }
        return null
    }
}

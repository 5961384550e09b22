/*
 * Probes each distinct, non-blank base URL with one HEAD request in turn on the IO dispatcher,
 * then returns them ordered with responsive endpoints first by elapsed time and failures after.
 */
package app.jalmetra.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared CDN URL ranking helpers.
 */
internal object CdnRankingUtils {

    /**
     * Rank base URLs by fastest successful HEAD response.
     * Reachable endpoints sort first (lowest latency first), failures last.
     */
    suspend fun rankBaseUrlsByHeadProbe(
        baseUrls: List<String>,
        httpClient: OkHttpClient,
        userAgent: String,
    ): List<String> = withContext(Dispatchers.IO) {
        val distinctBases = baseUrls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Zero or one entry leaves nothing to rank, so no request is sent.
        if (distinctBases.size <= 1) return@withContext distinctBases

        val scored = distinctBases.map { base ->
            val start = System.nanoTime()
            val ok = try {
                val request = Request.Builder()
                    .url(base)
                    .head()
                    .header("User-Agent", userAgent)
                    .build()
                // Any status from 200 to 499 counts as reachable because the server answered; a
                // 5xx status or a thrown error counts as failure.
                httpClient.newCall(request).execute().use { response ->
                    response.code in 200..499
                }
            } catch (_: Exception) {
                false
            }
            // Latency is kept for failures too, so failed entries are also ordered by time among
            // themselves.
            val latencyMs = (System.nanoTime() - start) / 1_000_000
            Triple(base, ok, latencyMs)
        }

        scored
            .sortedWith(compareByDescending<Triple<String, Boolean, Long>> { it.second }
                .thenBy { it.third })
            .map { it.first }
    }
}

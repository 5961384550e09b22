/*
 * Looks up allowed ids concurrently in chunks of 48 product ids and returns one set per chunk, in
 * chunk order.
 */
package app.jalmetra.data.gog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun getAllowedIds(ranked: List<GogRecCard>): List<Set<Long>> = coroutineScope {
    ranked.map { it.productId }
        .chunked(48)
        .map { chunk -> async { fetchAllowedChunk(chunk) } }
        .awaitAll()
}

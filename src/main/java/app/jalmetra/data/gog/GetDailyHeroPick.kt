/*
 * Picks one featured recommendation per day by indexing the top results with a day seed.
 */
package app.jalmetra.data.gog

import android.content.Context

internal suspend fun getDailyHeroPick(
    context: Context,
    owned: List<OwnedGameRef>,
    userId: String,
    daySeed: Long,
): RecommendedGame? {
    val top = getRecommendations(false, context, owned, daySeed, userId)
    if (top.isEmpty()) return null
    // Rotate through the first few recommendations, one per day
    val pool = minOf(10, top.size)
    // mod stays non-negative even for negative seeds; for example, a pool of 10 and seed 23 give
    // index 3.
    val index = daySeed.mod(pool.toLong()).toInt()
    return GogRecommendationsRepository.getRecommendedGame(top[index].productId.toString())
}

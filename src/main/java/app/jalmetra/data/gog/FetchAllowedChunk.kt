/*
 * Returns which ids in one chunk the repository reports as non-adult.
 */
package app.jalmetra.data.gog

internal suspend fun fetchAllowedChunk(ids: List<Long>): Set<Long> = GogRecommendationsRepository.fetchNonAdultIds(ids)

/*
 * Orders aggregates by descending score, because compareValues gets the second aggregate's score
 * first.
 */
package app.jalmetra.data.gog

private class AggregateScoreComparator : Comparator<GogRecommendationsRepository.Aggregate> {
    override fun compare(first: GogRecommendationsRepository.Aggregate, second: GogRecommendationsRepository.Aggregate): Int =
        compareValues(second.score, first.score)
}

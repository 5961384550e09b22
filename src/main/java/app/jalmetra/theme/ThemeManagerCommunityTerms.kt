package app.jalmetra.theme

/** The community terms, fetched once and then served from the cache. */
internal suspend fun ThemeManager.communityTerms(): CommunityTerms {
    communityTermsCache?.let { return it }
    // If this throws, nothing is cached and the next call fetches again.
    val terms = community.terms()
    communityTermsCache = terms
    return terms
}

package app.jalmetra.api

/** One page of community config runs. */
data class CommunityConfigPage(
    val runs: List<CommunityConfigRun>,
    val total: Int,
    val page: Int,
    val hasMore: Boolean,
)

/*
 * Holds one fetched batch of community themes and whether more remain.
 */
package app.jalmetra.theme

data class CommunityPage(
    val themes: List<CommunityTheme>,
    val hasMore: Boolean,
)

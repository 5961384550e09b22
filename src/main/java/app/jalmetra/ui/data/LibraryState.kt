package app.jalmetra.ui.data

import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.enums.SortOption
import app.jalmetra.utils.DeviceGameStatsService

/**
 * The library as the home screen shows it: the loaded page of [appInfoList] out of
 * [totalAppsInFilter] games that pass the search, in [sortOption] order. [isSearching] while a
 * search text narrows the list. [imageRefreshCounter] goes up when the artwork should be fetched
 * again. The community's verdicts are by game name, the device stats by store and store id.
 */
data class LibraryState(
    val appInfoList: List<LibraryItem> = emptyList(),
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val sortOption: SortOption = SortOption.RECENTLY_PLAYED,
    /** The stores whose games are left out, and whether only installed games are shown. */
    val hiddenSources: Set<GameSource> = emptySet(),
    val installedOnly: Boolean = false,
    val totalAppsInFilter: Int = 0,
    val isRefreshing: Boolean = false,
    val isLoading: Boolean = true,
    val imageRefreshCounter: Long = 0,
    val compatibilityMap: Map<String, CommunityCompatibilitySummary> = emptyMap(),
    val deviceStats: Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>> = emptyMap(),
)

/** [item]'s community stats on this kind of device; null when there are none. */
fun LibraryState.statsFor(item: LibraryItem): GameCardStats? {
    val stats = deviceStats[item.gameSource]?.get(item.gameSource.idOf(item.appId)) ?: return null
    return GameCardStats(
        runsGpu = stats.successfulRuns,
        reviewsDevice = stats.fiveStarReviews,
        reviewsGpu = stats.ratings?.total ?: 0,
        fps = stats.medianFps.takeIf { it > 0 },
        sessionSec = stats.medianSessionSec.takeIf { it > 0 },
    )
}

/** The community's verdict on [item]; null when no one has reviewed it. */
fun LibraryState.communityCompatibilityFor(item: LibraryItem): CommunityCompatibilitySummary? = compatibilityMap[item.name]

/*
 * Chooses the sort order for a game library and builds comparators for two of its orders. Each
 * comparator puts installed items first, applies its own key, then breaks ties by lowercased name.
 * Callers pass accessor lambdas, so the comparators work on any item type.
 */
package app.jalmetra.ui.model

import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.ui.enums.SortOption
import java.util.Comparator
import java.util.Locale

object LibrarySortUtils {
    fun effectiveSortOption(
        hasActiveSearchText: Boolean,
        userSort: SortOption,
        lastSortOptionBeforeSearch: SortOption?,
    ): SortOption = if (hasActiveSearchText) {
        // While search text is active, the caller's userSort is ignored in favour of the order
        // saved before the search, or RECENTLY_PLAYED if none was saved.
        lastSortOptionBeforeSearch ?: SortOption.RECENTLY_PLAYED
    } else {
        userSort
    }

    fun <T : Any> compatibilityComparator(
        name: (T) -> String,
        isInstalled: (T) -> Boolean,
        summary: (T) -> CommunityCompatibilitySummary?,
    ): Comparator<T> {
        val byInstalled = compareBy<T> { if (isInstalled(it)) 0 else 1 }
        // Installed games rank first; otherwise a loaded verdict's priority, unknown verdicts last.
        val byKnownSummary = compareBy<T> {
            if (isInstalled(it)) {
                0
            } else {
                // A missing summary or one whose verdict is not loaded falls back to 6, so such
                // items sort after those with a loaded verdict whose priority is lower than 6.
                summary(it)?.takeIf { loaded -> loaded.verdictLoaded }?.verdict?.sortPriority ?: 6
            }
        }
        return Comparator { left, right ->
            var result = byInstalled.compare(left, right)
            if (result == 0) {
                result = byKnownSummary.compare(left, right)
            }
            if (result == 0) {
                // Lowercasing with Locale.ROOT gives the same case-insensitive tiebreak on every
                // device locale.
                result = compareValues(name(left).lowercase(Locale.ROOT), name(right).lowercase(Locale.ROOT))
            }
            result
        }
    }

    fun <T : Any> recentlyPlayedComparator(
        name: (T) -> String,
        isInstalled: (T) -> Boolean,
        lastPlayed: (T) -> Comparable<*>?,
    ): Comparator<T> {
        val byInstalled = compareBy<T> { if (isInstalled(it)) 0 else 1 }
        // Most recently played first within each installed group.
        val byLastPlayed = Comparator<T> { left, right ->
            val result = byInstalled.compare(left, right)
            // Swapping right and left makes this descending, and because compareValues ranks null
            // lowest, items with no lastPlayed value sort last within their group.
            if (result != 0) result else compareValues(lastPlayed(right), lastPlayed(left))
        }
        return Comparator { left, right ->
            var result = byLastPlayed.compare(left, right)
            if (result == 0) {
                result = compareValues(name(left).lowercase(Locale.ROOT), name(right).lowercase(Locale.ROOT))
            }
            result
        }
    }
}

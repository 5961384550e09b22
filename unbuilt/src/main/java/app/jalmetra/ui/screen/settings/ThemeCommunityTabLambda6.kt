/*
 * Holds every input of the community tab content in a function object that takes a Composer and an
 * Int, so it can be stored and called later to draw themeCommunityContent.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.Composer
import app.jalmetra.theme.CommunitySort
import app.jalmetra.theme.CommunityTheme

internal class ThemeCommunityTabLambda6 (
    private val state: CommunityState,
    private val themes: Map<String?, CommunityTheme>,
    private val signedIn: Boolean,
    private val onRetry: () -> Unit,
    private val onSortChange: (CommunitySort) -> Unit,
    private val onShareTheme: () -> Unit,
    private val onMineToggle: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val onInstall: (CommunityTheme) -> Unit,
    private val onReport: (CommunityTheme) -> Unit,
    private val onDelete: (CommunityTheme) -> Unit,
    private val onRefresh: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call forwards the captured state, themes, flags and callbacks unchanged, then changed,
     * changed1, p1 and p2, all by position, so the order must match themeCommunityContent's
     * parameters.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        themeCommunityContent(
            state,
            themes,
            signedIn,
            onRetry,
            onSortChange,
            onShareTheme,
            onMineToggle,
            onLoadMore,
            onInstall,
            onReport,
            onDelete,
            onRefresh,
            changed,
            changed1,
            p1,
            p2,
        )
    }
}

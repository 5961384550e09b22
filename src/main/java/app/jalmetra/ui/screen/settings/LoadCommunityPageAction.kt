/*
 * Fetches one community page through ThemeManager.op, using the filters held in CommunityState.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityPage
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.communityList
import app.jalmetra.theme.op

/** Fetches one community page with the current filters applied. */
suspend fun loadCommunityPage(community: CommunityState, nextPage: Int): Result<CommunityPage> =
    ThemeManager.op("communityList") {
        // trim() makes a query such as " dark " search as "dark".
        ThemeManager.communityList(community.query.trim(), community.sort, nextPage, community.mineOnly)
    }

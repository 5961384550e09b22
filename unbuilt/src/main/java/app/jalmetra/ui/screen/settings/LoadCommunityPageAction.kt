package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager

/** Fetches one community page with the current filters applied. */
suspend fun loadCommunityPage(community: CommunityState, nextPage: Int): Result<ThemeListing> =
    ThemeManager.communityList(community.query.trim(), nextPage, community.sort, community.mineOnly)

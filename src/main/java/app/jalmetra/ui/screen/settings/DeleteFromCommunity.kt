package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.ThemeManager

/**
 * Deletion takes only the theme's id.
 */
internal suspend fun deleteFromCommunity(theme: CommunityTheme) = ThemeManager.deleteCommunityTheme(theme.id)

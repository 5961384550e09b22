/*
 * Removes a community theme's listing by its id, running the call through ThemeManager.op under
 * the deleteCommunityTheme label.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.deleteCommunityListing
import app.jalmetra.theme.op

internal suspend fun deleteFromCommunity(theme: CommunityTheme) = ThemeManager.op("deleteCommunityTheme") { ThemeManager.deleteCommunityListing(theme.id) }

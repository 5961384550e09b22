/*
 * Installs a community theme, reporting only success or failure.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.ThemeManager

suspend fun installCommunityTheme(theme: CommunityTheme): Result<Unit> =
    ThemeManager.installFromCommunity(theme).map {}

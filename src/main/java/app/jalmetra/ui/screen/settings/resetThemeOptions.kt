/*
 * Resets an installed theme's options by passing its id to ThemeManager.resetOptions.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun resetThemeOptions(theme: InstalledTheme) {
    ThemeManager.resetOptions(theme.id)
}

/*
 * Enables or disables an installed theme by forwarding its id and flag to ThemeManager.setEnabled.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun setThemeEnabled(theme: InstalledTheme, enabled: Boolean) {
    ThemeManager.setEnabled(theme.id, enabled)
}

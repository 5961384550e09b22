/*
 * Suspends while ThemeManager renames the target theme, found by its id, to name.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun renameTheme(target: InstalledTheme, name: String) {
    ThemeManager.rename(target.id, name)
}

/*
 * Suspends while ThemeManager stores an ARGB colour for the theme under the option's key.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

internal suspend fun setThemeColor(themeId: String, option: ThemeOption.Color, argb: Int) {
    ThemeManager.setColor(themeId, option.key, argb)
}

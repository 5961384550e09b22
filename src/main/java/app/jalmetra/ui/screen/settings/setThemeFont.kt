package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/**
 * Stores null for this font option's key through ThemeManager; suspends.
 */
private suspend fun setThemeFont(themeId: String, option: ThemeOption.Font) {
    ThemeManager.setFont(themeId, option.key, null)
}

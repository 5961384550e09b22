package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/**
 * Stores null for this image option's key through ThemeManager; suspends.
 */
private suspend fun setThemeImage(themeId: String, option: ThemeOption.Image) {
    ThemeManager.setImage(themeId, option.key, null)
}

/*
 * Applies a font option by calling ThemeManager.setFont with the theme id, null and the option
 * key, wrapped in ThemeManager.op under the label "setFont".
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.setFont
import app.jalmetra.theme.op
import app.jalmetra.theme.ThemeOption

internal suspend fun setThemeFont(themeId: String, option: ThemeOption.Font) {
    ThemeManager.op("setFont") { ThemeManager.setFont(themeId, null, option.key) }
}

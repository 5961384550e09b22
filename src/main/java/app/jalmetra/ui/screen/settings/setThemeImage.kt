/*
 * Applies an image option by calling ThemeManager.setImage with the theme id, null and the option
 * key, wrapped in ThemeManager.op under the label "setImage".
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.setImage
import app.jalmetra.theme.op
import app.jalmetra.theme.ThemeOption

internal suspend fun setThemeImage(themeId: String, option: ThemeOption.Image) {
    ThemeManager.op("setImage") { ThemeManager.setImage(themeId, null, option.key) }
}

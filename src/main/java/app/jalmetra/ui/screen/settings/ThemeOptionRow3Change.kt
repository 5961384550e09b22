/*
 * Saves a new value for one theme choice option; the cast throws unless option is a Choice.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

internal suspend fun themeOptionRow3Change(
    themeId: String,
    option: ThemeOption,
    next: String,
) {
    ThemeManager.setChoice(themeId, (option as ThemeOption.Choice).key, next)
}

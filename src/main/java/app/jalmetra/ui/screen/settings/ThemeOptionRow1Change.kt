/*
 * Saves a picked value for one theme choice option.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

internal suspend fun themeOptionRow1Change(
    themeId: String,
    option: ThemeOption,
    value: String,
) {
    // The cast throws unless option is a Choice.
    ThemeManager.setChoice(themeId, (option as ThemeOption.Choice).key, value)
}

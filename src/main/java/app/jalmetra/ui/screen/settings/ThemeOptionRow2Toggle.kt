/*
 * Saves a toggle's state as a theme choice value.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

internal suspend fun themeOptionRow2Toggle(
    themeId: String,
    option: ThemeOption,
    checked: Boolean,
) {
    // Checked maps to Yes, unchecked to No.
    val value = if (checked) "Yes" else "No"
    ThemeManager.setChoice(themeId, (option as ThemeOption.Choice).key, value)
}

/*
 * Runs UpdateFromStoreAction for theme id inside ThemeManager.op, labelled updateFromStore, and
 * returns that call's result.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.UpdateFromStoreAction
import app.jalmetra.theme.op

internal suspend fun updateThemeResult(id: String) =
    ThemeManager.op("updateFromStore") { UpdateFromStoreAction(id).invoke() }

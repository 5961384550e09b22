/*
 * Runs ThemeManager.checkEachForUpdates inside ThemeManager.op and passes "checkForUpdates" as the
 * operation's name.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.checkEachForUpdates
import app.jalmetra.theme.op

internal suspend fun runThemeUpdateCheck() {
    ThemeManager.op("checkForUpdates") { ThemeManager.checkEachForUpdates() }
}

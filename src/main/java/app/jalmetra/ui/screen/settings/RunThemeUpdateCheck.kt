package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager

internal suspend fun runThemeUpdateCheck() {
    // Suspends until the update check returns, so call it from a coroutine.
    ThemeManager.checkForUpdates()
}

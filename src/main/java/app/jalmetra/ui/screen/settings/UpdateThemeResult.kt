package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager

/**
 * Suspends until the store update finishes and returns ThemeManager's result unchanged.
 */
internal suspend fun updateThemeResult(id: String) =
    ThemeManager.updateFromStore(id)

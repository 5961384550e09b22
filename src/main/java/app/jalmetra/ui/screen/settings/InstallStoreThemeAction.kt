/*
 * Installs a store theme through ThemeManager.op.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.themeManagerInstallFromStore
import app.jalmetra.theme.op

/**
 * map {} discards the success value, and a failure passes through unchanged.
 */
suspend fun installStoreTheme(theme: StoreTheme): Result<Unit> =
    ThemeManager.op("installFromStore") { themeManagerInstallFromStore(theme) }.map {}

/*
 * Binds one installed theme to the rename callback, giving a zero-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class OnRenameThemeAction(
    private val onRename: Function1<InstalledTheme, Unit>,
    private val theme: InstalledTheme,
) : Function0<Unit> {
    override fun invoke() {
        onRename.invoke(theme)
    }
}

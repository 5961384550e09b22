/*
 * Binds one installed theme to the delete callback, giving a zero-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class OnDeleteThemeAction(
    private val onDelete: Function1<InstalledTheme, Unit>,
    private val theme: InstalledTheme,
) : Function0<Unit> {
    override fun invoke() {
        onDelete.invoke(theme)
    }
}

/*
 * Binds a theme's id to the update callback, giving a zero-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class OnUpdateThemeAction(
    private val onUpdate: Function1<String, Unit>,
    private val theme: InstalledTheme,
) : Function0<Unit> {
    override fun invoke() {
        onUpdate.invoke(theme.id)
    }
}

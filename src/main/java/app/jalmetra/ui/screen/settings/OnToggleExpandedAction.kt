/*
 * Binds a theme's id to the expand toggle callback, giving a zero-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class OnToggleExpandedAction(
    private val onToggleExpanded: Function1<String, Unit>,
    private val theme: InstalledTheme,
) : Function0<Unit> {
    override fun invoke() {
        onToggleExpanded.invoke(theme.id)
    }
}

/*
 * Binds a theme's id to the color-edit callback, so callers supply only the color option being
 * edited.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeOption

internal class OnEditColorAction(
    private val onEditColor: Function2<String, ThemeOption.Color, Unit>,
    private val theme: InstalledTheme,
) : Function1<ThemeOption.Color, Unit> {
    override fun invoke(opt: ThemeOption.Color) {
        onEditColor.invoke(theme.id, opt)
    }
}

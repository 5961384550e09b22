/*
 * Binds a theme's id to the file-pick callback, so callers pass only the kind string.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class OnPickFileAction(
    private val onPickFile: Function2<String, String, Unit>,
    private val theme: InstalledTheme,
) : Function1<String, Unit> {
    override fun invoke(kind: String) {
        onPickFile.invoke(theme.id, kind)
    }
}

/*
 * Binds one theme to the delete callback, giving a no-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme

internal class CommunityThemesTabDeleteAction(
    private val onDelete: (CommunityTheme) -> Unit,
    private val theme: CommunityTheme,
) : () -> Unit {
    override fun invoke() {
        onDelete(theme)
    }
}

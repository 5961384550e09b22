/*
 * Binds one theme to the install callback, giving a no-argument click handler.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme

internal class CommunityThemesTabInstallAction(
    private val onInstall: (CommunityTheme) -> Unit,
    private val theme: CommunityTheme,
) : () -> Unit {
    override fun invoke() {
        onInstall(theme)
    }
}

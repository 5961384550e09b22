/*
 * Invokes the given actions composable directly, adding no layout, modifiers or state.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.InstalledThemeCardActions(actions: @Composable () -> Unit) {
    actions()
}

package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.Composable
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.ui.component.RingTextButton

/**
 * Offers to create a new theme when there are no themes to pick from.
 */
class EmptyThemesButton(
    private val themes: List<InstalledTheme>,
    private val onNewTheme: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Nothing is drawn when at least one theme exists, so the button only appears for an empty
        // list.
        if (themes.isEmpty()) {
            RingTextButton(
                onClick = onNewTheme,
                content = ComposableSingletonsThemeShareDialog.newThemeLabel,
            )
        }
    }
}

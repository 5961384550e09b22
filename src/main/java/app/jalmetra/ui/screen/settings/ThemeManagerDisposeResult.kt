package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.DisposableEffectResult
import app.jalmetra.theme.ThemeManager

// tells ThemeManager that the manager dialog has left the composition
class ThemeManagerDisposeResult : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        ThemeManager.managerClosed()
    }
}

package app.jalmetra.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import app.jalmetra.PrefManager

/**
 * Padding helpers for full-screen content.
 */
object PaddingUtils {
    /** The status bar's inset, or none when the user hides the status bar outside games. */
    @Composable
    fun statusBarAwarePadding(): PaddingValues =
        if (PrefManager.hideStatusBarWhenNotInGame) PaddingValues() else WindowInsets.statusBars.asPaddingValues()
}

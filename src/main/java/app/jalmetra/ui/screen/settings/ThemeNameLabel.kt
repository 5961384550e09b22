/*
 * Shows an installed theme's name on one line across the full row width, cutting long names with
 * an ellipsis.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import app.jalmetra.theme.InstalledTheme

/**
 * Holds only the theme; the name is read from it on each composition.
 */
class ThemeNameLabel(private val theme: InstalledTheme) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = theme.name,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

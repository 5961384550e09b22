/*
 * Lists installed themes as full-width text buttons in a vertically scrolling column and reports
 * the tapped theme through onPick. With an empty list it shows a notice string and no buttons, so
 * onPick cannot be called.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.ui.component.focusOutline

/**
 * Scrollable list of the installed themes to pick one from; shows a notice when there are none.
 */
class ThemePickerList(
    private val themes: List<InstalledTheme>,
    private val onPick: (InstalledTheme) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (themes.isEmpty()) {
            Text(stringResource(R.string.themes_share_pick_empty))
        } else {
            // verticalScroll with a remembered scroll state keeps the scroll position across
            // recompositions and lets a long list scroll instead of being cut off.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each row remembers its click lambda keyed on onPick and its own theme, so the
                // lambda is only rebuilt when one of them changes.
                themes.forEach { theme ->
                    val onClick: () -> Unit = remember(onPick, theme) { { onPick(theme) } }
                    // The button content is the theme's name label, built through ThemeNameLabel's
                    // RowScope extension.
                    TextButton(
                        onClick = onClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusOutline(shape = CircleShape),
                        content = { with(ThemeNameLabel(theme = theme)) { invoke() } },
                    )
                }
            }
        }
    }
}

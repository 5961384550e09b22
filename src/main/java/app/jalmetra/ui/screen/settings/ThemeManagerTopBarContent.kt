/*
 * Builds the centred Material 3 top bar for the themes screen, titled "Themes", whose back button
 * calls onDismiss.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.jalmetra.ui.component.topbar.BackButton

/**
 * The opt-in is required because CenterAlignedTopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ThemeManagerTopBarContent(
    onDismiss: () -> Unit,
) {
    CenterAlignedTopAppBar(
        title = { Text(text = "Themes") },
        navigationIcon = { BackButton(onDismiss) },
    )
}

/*
 * Shows one disabled Details tile whose subtitle comes from ElementEditorSection6Content.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.theme.settingsTileColors
import com.caltania.inputcontrols.ControlElement

@Composable
internal fun ColumnScope.ElementEditorSection6(
	element: ControlElement,
) {
	// The empty click lambda is remembered, so every recomposition passes the same instance to the
	// tile.
	SettingsMenuLink(
		title = { Text(text = "Details") },
		enabled = false,
		subtitle = { ElementEditorSection6Content(element) },
		colors = settingsTileColors(),
		onClick = remember { {} },
	)
}

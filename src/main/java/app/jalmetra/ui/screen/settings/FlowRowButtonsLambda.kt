/*
 * Emits the four theme action buttons into a flow row, each bound to one callback and disabled
 * whenever busy is true. The first three are filled buttons and the last is an outlined themed
 * button, so the starter action looks different from the others.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.focusOutline

/** Theme action buttons laid out in the flow row; all of them are disabled while [busy]. */
@OptIn(ExperimentalLayoutApi::class)
internal class FlowRowButtonsLambda(
    private val busy: Boolean,
    private val onNewTheme: () -> Unit,
    private val onImportZip: () -> Unit,
    private val onImportFolder: () -> Unit,
    private val onCreateStarter: () -> Unit
) {
    /**
     * The FlowRowScope argument is not used; the buttons are emitted in order and the surrounding
     * FlowRow wraps them.
     */
    @Composable
    fun invoke(
        scope: FlowRowScope
    ) {
        Button(
            onClick = onNewTheme,
            enabled = !busy,
            modifier = Modifier.focusOutline(CircleShape)
        ) {
            // Button labels are literal strings, while the progress label in BusyItemLambda comes
            // from string resources.
            Text("New theme")
        }
        Button(
            onClick = onImportZip,
            enabled = !busy,
            modifier = Modifier.focusOutline(CircleShape)
        ) {
            Text("Import ZIP")
        }
        Button(
            onClick = onImportFolder,
            enabled = !busy,
            modifier = Modifier.focusOutline(CircleShape)
        ) {
            Text("Import folder")
        }
        // Unlike the filled buttons, its focus outline gets an extra false argument.
        ThemedOutlinedButton(
            onClick = onCreateStarter,
            enabled = !busy,
            modifier = Modifier.focusOutline(CircleShape, false)
        ) {
            Text("Create starter theme")
        }
    }
}

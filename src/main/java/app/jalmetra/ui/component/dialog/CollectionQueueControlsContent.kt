/*
 * Lays out the import action and the queue-wide pause, resume and cancel controls, switching on
 * the width of the enclosing BoxWithConstraints. Below 420 dp the import button spans the full
 * width above the compact queue buttons. At 420 dp and wider, both sit in one vertically centred
 * row with the non-compact queue buttons. The paused and cancelEnabled flags and the three queue
 * callbacks pass through unchanged in both branches.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.RingButton

@Composable
internal fun BoxWithConstraintsScope.CollectionQueueControlsContent(
    controlsEnabled: Boolean,
    selectedCount: Int,
    onImportSelected: () -> Unit,
    paused: Boolean,
    cancelEnabled: Boolean,
    onPauseAll: () -> Unit,
    onResumeAll: () -> Unit,
    onCancelAll: () -> Unit,
) {
    // Narrow layouts stack the import button above compact queue controls.
    if (maxWidth < 420.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            RingButton(
                enabled = controlsEnabled && selectedCount > 0,
                onClick = onImportSelected,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon has a null content description since the Text beside it already labels
                // the button.
                Icon(Icons.Default.Download, null, modifier = Modifier.padding(end = 6.dp).size(16.dp))
                Text("Import Selected")
            }
            CollectionQueueControlButtons(
                paused = paused,
                cancelEnabled = cancelEnabled,
                onPause = onPauseAll,
                onResume = onResumeAll,
                onCancel = onCancelAll,
                compact = true,
            )
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This branch repeats the same enable rule without fillMaxWidth, so the button keeps
            // its content width next to the queue controls. Keep both branches' conditions in step
            // when changing either.
            RingButton(
                enabled = controlsEnabled && selectedCount > 0,
                onClick = onImportSelected,
            ) {
                Icon(Icons.Default.Download, null, modifier = Modifier.padding(end = 6.dp).size(16.dp))
                Text("Import Selected")
            }
            CollectionQueueControlButtons(
                paused = paused,
                cancelEnabled = cancelEnabled,
                onPause = onPauseAll,
                onResume = onResumeAll,
                onCancel = onCancelAll,
                compact = false,
            )
        }
    }
}

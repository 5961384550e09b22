/*
 * Renders the theme-management list item: a wrapping row of action buttons, followed by a spinner
 * and a working label only while busy. The busy flag and all four callbacks are passed unchanged
 * to FlowRowButtonsLambda, which disables its buttons while busy, so the disabled buttons and the
 * progress row switch together.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R

/** List item holding the theme action buttons and, while [busy], a progress row. */
@OptIn(ExperimentalLayoutApi::class)
internal class BusyItemLambda(
    private val busy: Boolean,
    private val onNewTheme: () -> Unit,
    private val onImportZip: () -> Unit,
    private val onImportFolder: () -> Unit,
    private val onCreateStarter: () -> Unit
) {
    /**
     * The LazyItemScope argument is never read; both rows are emitted directly into the caller's
     * composition.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope
    ) {
        val modifier = Modifier.fillMaxWidth()
        val horizontalArrangement = Arrangement.spacedBy(8.dp)
        // Positional arguments set 8 dp gaps between buttons on a line and between wrapped lines.
        FlowRow(
            modifier,
            horizontalArrangement,
            Arrangement.spacedBy(8.dp)
        ) {
            // A new wrapper is built on each recomposition, so it always sees the current busy
            // value.
            FlowRowButtonsLambda(busy, onNewTheme, onImportZip, onImportFolder, onCreateStarter).invoke(this)
        }
        if (busy) {
            // The 12 dp top padding separates the progress row from the buttons above.
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.working), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

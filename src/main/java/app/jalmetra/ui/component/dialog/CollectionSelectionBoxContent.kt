/*
 * Lays out the collection section's selection buttons inside a BoxWithConstraints and picks the
 * arrangement from the box's measured maximum width. The constructor captures the counts, the
 * enabled flag and the click callbacks as read-only values, and invoke reads them on every
 * composition, so new counts only show when a new instance is passed. Both rows are built once as
 * composable lambdas, then placed by whichever container the width chooses.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.RingTextButton

/**
 * `BoxWithConstraints` content holding the selection buttons of the collection section.
 *
 * Below 420dp of width the two button rows stack in a column; otherwise
 * they sit side by side. Retry is omitted when there's nothing failed to retry.
 */
internal class CollectionSelectionBoxContent(
    private val onSelectAll: () -> Unit,
    private val controlsEnabled: Boolean,
    private val importable: Int,
    private val onClearSelection: () -> Unit,
    private val selectedCount: Int,
    private val failedQueueCount: Int,
    private val onRetryFailed: () -> Unit,
) {
    @Composable
    fun invoke(boxScope: BoxWithConstraintsScope) {
        // The comparison is strict, so a width of exactly 420dp takes the side-by-side branch and
        // 419dp takes the stacked one.
        val compactLayout = boxScope.maxWidth < 420.dp
        val firstRow = @Composable {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Select all needs both controlsEnabled and at least one importable item, so
                // importable = 0 greys it out even when controls are enabled.
                RingTextButton(
                    onClick = onSelectAll,
                    enabled = controlsEnabled && importable > 0,
                ) {
                    Text(stringResource(R.string.queue_select_all))
                }
                // Clear selection is enabled only when controls are enabled and selectedCount is
                // above zero.
                RingTextButton(
                    onClick = onClearSelection,
                    enabled = controlsEnabled && selectedCount > 0,
                ) {
                    Text(stringResource(R.string.queue_clear_selection))
                }
            }
        }
        val secondRow = @Composable {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no failures this Row is still emitted, only empty, so the parent container
                // always receives two children.
                if (failedQueueCount > 0) {
                    // Unlike the first row's buttons, retry depends only on controlsEnabled and
                    // not on any selection count.
                    RingTextButton(
                        onClick = onRetryFailed,
                        enabled = controlsEnabled,
                    ) {
                        Text(stringResource(R.string.queue_retry_failed))
                    }
                }
            }
        }
        if (compactLayout) {
            // Stacked rows use a tight 2dp gap and start alignment so they read as one
            // left-aligned block.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                firstRow()
                secondRow()
            }
        } else {
            // The 8dp gap here matches the spacing inside each row, so in the wide layout all
            // buttons appear evenly spaced on one line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                firstRow()
                secondRow()
            }
        }
    }

}

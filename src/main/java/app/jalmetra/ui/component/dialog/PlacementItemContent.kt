/*
 * Renders one review row of a lazy list by looking it up by index in the captured list. It shows
 * the monospace source path, then an optional previous destination, new destination, reason, size
 * and browse button, and ends with an inset divider. Each optional part appears only when its
 * field is non-blank or, for size, above zero. The browse button hands the row back through the
 * caller's callback.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.utils.StorageUtils

internal class PlacementItemContent(
    private val items: List<PlacementReviewRow>,
    private val onBrowseDestination: (PlacementReviewRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws instead of drawing
        // an empty row.
        val row = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = row.source,
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = FontFamily.Monospace,
            )
            // A blank or whitespace-only previous target hides this line entirely, so no empty
            // label is left behind.
            if (row.previousTarget.isNotBlank()) {
                Text(
                    text = stringResource(R.string.nexus_previous_destination_value, row.previousTarget),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The primary colour sets the new destination apart from the previous one, and long
            // paths are cut to two lines with an ellipsis.
            if (row.target.isNotBlank()) {
                Text(
                    text = stringResource(R.string.nexus_destination_value, row.target),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The reason has no line limit, so long text wraps in full.
            if (row.reason.isNotBlank()) {
                Text(
                    text = row.reason,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only positive sizes are shown, so a zero-byte row gets no size label.
            if (row.sizeBytes > 0L) {
                Text(
                    text = StorageUtils.formatBinarySize(row.sizeBytes),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The button appears only when a target root exists, and its click passes the whole
            // row, not just the root, to onBrowseDestination.
            if (row.targetRoot.isNotBlank()) {
                RingTextButton(
                    onClick = { onBrowseDestination(row) },
                ) {
                    Text(text = stringResource(R.string.nexus_browse_destination))
                }
            }
        }
        // The divider sits outside the Column after each row and is inset 20dp to line up with the
        // content padding.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp),
            thickness = 0.5.dp,
        )
    }
}

/*
 * Fills an action button's row with one of three states: a spinner while busy, a check icon with
 * doneLabel once it is set, or the plain label.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RowActionButtonContent(
    busy: Boolean,
    doneLabel: String?,
    label: String,
) {
    // Busy takes priority, so a non-null doneLabel stays hidden while busy is true.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(size = 18.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp,
        )
    } else if (doneLabel != null) {
        // The icon has no content description because doneLabel is shown next to it.
        Icon(
            imageVector = Icons.Default.Done,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
        )
        // Keeps 4 dp between the check icon and its label.
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = doneLabel)
    } else {
        Text(text = label)
    }
}

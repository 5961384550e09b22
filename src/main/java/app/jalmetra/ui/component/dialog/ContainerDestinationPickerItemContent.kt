/*
 * Draws one row of a lazy list of target roots. The row shows a tile with the root's type icon,
 * the root's label and a trailing forward arrow. Tapping the row runs a handler that
 * containerDestinationClick builds from the root and the shared states. Those states are the
 * current root name, current directory, selected destination and query. They are MutableState
 * objects handed in by the caller, so the handler and the rest of the dialog read and write the
 * same values.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.ringClickable
import java.io.File

/**
 * One instance holds the list and the shared states and serves every index. compactHeight only
 * changes the row's vertical padding.
 */
class ContainerDestinationPickerItemContent(
    private val items: List<ResolvedModTargetRoot>,
    private val currentRootName: MutableState<String?>,
    private val currentDir: MutableState<File?>,
    private val selectedDestination: MutableState<File?>,
    private val compactHeight: Boolean,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the list, so indices must come from a lazy
        // list sized to these items.
        val root = items[index]
        // The handler is remembered with the root and three of the states as keys. It is rebuilt
        // only when one of those keys changes; query is passed to the builder but is not a key.
        val click = remember(
            currentRootName,
            root,
            currentDir,
            selectedDestination,
        ) {
            containerDestinationClick(
                root,
                currentRootName,
                currentDir,
                selectedDestination,
                query,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .ringClickable(onClick = click)
                .padding(horizontal = 20.dp, vertical = if (compactHeight) 8.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36dp tile with 8dp rounded corners, filled with the primary color at 14% alpha,
            // centers the 20dp icon.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = targetRootIcon(root.type),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = root.label,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

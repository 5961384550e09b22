/*
 * Draws one row of the archive browser list for a given index. It casts the list element to
 * ArchiveBrowserItem and remembers a click handler; in multi-select mode it also remembers a
 * checkbox toggle. It then lays out a folder or file icon, the name, an optional size and, for
 * directories, a trailing arrow, with a divider below. The selected set and current path are
 * MutableState holders supplied by the caller and passed on to the click and toggle helpers, so
 * every row built from the same holders shares them.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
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

import app.jalmetra.ui.component.ringClickable
import app.jalmetra.utils.StorageUtils

class ArchiveBrowserItemContent {
    private val items: List<Any?>
    private val multiSelect: Boolean
    /**
     * Paths of the checked items; a row counts as checked when its item.path is in this set.
     */
    private val selected: MutableState<Set<String>>
    private val currentPath: MutableState<String>
    private val onSelect: (ArchiveBrowserItem) -> Unit

    constructor(
        items: List<Any?>,
        multiSelect: Boolean,
        selected: MutableState<Set<String>>,
        currentPath: MutableState<String>,
        onSelect: (ArchiveBrowserItem) -> Unit,
    ) {
        this.items = items
        this.multiSelect = multiSelect
        this.selected = selected
        this.currentPath = currentPath
        this.onSelect = onSelect
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An element that is not an ArchiveBrowserItem throws ClassCastException here, and an
        // index outside items throws IndexOutOfBoundsException.
        val item = items[index] as ArchiveBrowserItem
        val rowClick =
            remember(multiSelect, item, selected, currentPath, onSelect) {
                // The String the handler receives is ignored; onSelect always gets this row's own
                // item.
                ArchiveBrowserItemClick(multiSelect, item, { _: String -> onSelect(item) }, selected, currentPath)
            }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .ringClickable(onClick = rowClick)
                    .padding(
                        horizontal = 20.dp,
                        vertical = 12.dp,
                    ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (multiSelect) {
                // Recomputed on every composition of the row, so the box follows whatever set
                // archiveBrowserDialogSelected returns for the holder.
                val checked = archiveBrowserDialogSelected(selected).contains(item.path)
                val onCheck =
                    remember(selected, item) {
                        // Keyed only on the holder and the item, because the toggle does not use
                        // multiSelect or onSelect.
                        ArchiveBrowserItemToggle(item, selected)
                    }
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheck,
                )
            }

            Icon(
                imageVector = if (item.directory) Icons.Default.Folder else Icons.Default.Description,
                contentDescription = null,
                tint = if (item.directory) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )

            // weight(1f) gives the text column all the width left after the icons, so long names
            // are ellipsized and the directory arrow stays at the end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Size is shown only for files with a positive byte count; a directory, or a file
                // reporting 0 bytes, shows just its name.
                if (!item.directory && item.sizeBytes > 0L) {
                    Text(
                        text = StorageUtils.formatBinarySize(item.sizeBytes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Only directories get the arrow, which sets them apart from files in the row.
            if (item.directory) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Drawn under every row, the last one included, and inset 20dp so it lines up with the
        // row's horizontal padding.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
        )
    }
}

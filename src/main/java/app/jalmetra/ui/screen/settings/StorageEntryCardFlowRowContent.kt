/*
 * Renders up to five action buttons for one container storage entry, each emitted only when its
 * own condition is true, always in the order move to external, move to internal, reclaim,
 * uninstall, remove. Every button takes its enabled state from actionsEnabled and calls its own
 * callback, while the container colors mark the kind of action, with error colors for uninstall.
 * The caller builds the object with all flags and callbacks first, then invokes it from inside a
 * FlowRow.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.utils.ContainerStorageManager

// Action buttons shown in the FlowRow of a storage entry card
internal class StorageEntryCardFlowRowContent(
    private val canMoveToExternal: Boolean,
    private val onMoveToExternal: () -> Unit,
    private val actionsEnabled: Boolean,
    private val canMoveToInternal: Boolean,
    private val onMoveToInternal: () -> Unit,
    private val canReclaim: Boolean,
    private val onReclaim: () -> Unit,
    private val entry: ContainerStorageManager.Entry,
    private val onUninstall: () -> Unit,
    private val canRemoveContainer: Boolean,
    private val onRemove: () -> Unit
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(this) within a FlowRow content lambda.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
                if (canMoveToExternal) {
                    // Both move buttons use secondary container colors, and both appear together
                    // when both flags are true.
                    StorageActionButton(stringResource(R.string.container_storage_move_to_external_button), Icons.Default.ArrowDownward, onMoveToExternal, actionsEnabled, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
                }
                if (canMoveToInternal) {
                    StorageActionButton(stringResource(R.string.container_storage_move_to_internal_button), Icons.Default.ArrowUpward, onMoveToInternal, actionsEnabled, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
                }
                if (canReclaim) {
                    StorageActionButton(stringResource(R.string.container_storage_reclaim_button), Icons.Default.CleaningServices, onReclaim, actionsEnabled, MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer)
                }
                // Unlike the other buttons, this one is gated by the entry's own canUninstallGame
                // property rather than a constructor flag.
                if (entry.canUninstallGame) {
                    StorageActionButton(stringResource(R.string.container_storage_uninstall_button), Icons.Default.DeleteForever, onUninstall, actionsEnabled, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
                }
                // When every condition is false, nothing is emitted.
                if (canRemoveContainer) {
                    StorageActionButton(stringResource(R.string.container_storage_remove_button), Icons.Default.Delete, onRemove, actionsEnabled, MaterialTheme.colorScheme.surfaceContainerHighest, MaterialTheme.colorScheme.onSurface)
                }
    }
}

/*
 * Shows a settings dialog where the user sets, replaces or clears a sync directory for each game
 * source, and holds those edits until the user confirms. FrontendSyncDialog lists the fixed
 * sources followed by the source of each store adapter, and draws one FrontendSyncSourceRow per
 * entry. Each row reports its edit through a callback into a map keyed by source. OK hands every
 * queued entry to FrontendSyncManager.changeDirectory, then calls resyncAll once. Replacing or
 * clearing a path that is already set opens a second dialog that asks whether to migrate. Both
 * dialogs use the plain or the menu-styled variant according to the theme's menuStyle.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.service.store.StoreAdapters
import app.jalmetra.sync.FrontendSyncManager
import app.jalmetra.ui.components.rememberCustomGameFolderPicker
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog

@Composable
fun FrontendSyncDialog(onDismiss: () -> Unit) {
    // Rebuilt on every recomposition; rows appear in this order, fixed sources first, then
    // adapters in StoreAdapters.all order.
    val sources = listOf(
        GameSource.STEAM to stringResource(R.string.frontend_sync_source_steam),
        GameSource.EPIC to stringResource(R.string.frontend_sync_source_epic),
        GameSource.GOG to stringResource(R.string.frontend_sync_source_gog),
        GameSource.AMAZON to stringResource(R.string.frontend_sync_source_amazon),
        GameSource.CUSTOM_GAME to stringResource(R.string.frontend_sync_source_custom),
    ) +
        StoreAdapters.all.map { it.source to StoreAdapters.displayName(it.source) }

    // Queue of (source, newDirectory, migrate) to apply on confirm
    val pendingChanges = remember { mutableStateMapOf<GameSource, Pair<String, Boolean>>() }

    // Read once here and shared by both dialog variants below.
    val containerColor = PluviaTheme.dialogContainerColor
    val titleColor = PluviaTheme.dialogTitleColor
    val textColor = PluviaTheme.dialogTextColor

    // Applies queued changes in the map's iteration order, and runs resyncAll only if at least one
    // change was queued. With an empty queue, OK just closes. A cleared row arrives here as an
    // empty path string.
    val confirmButton: @Composable () -> Unit = {
        TextButton(onClick = {
            pendingChanges.forEach { (source, change) ->
                FrontendSyncManager.changeDirectory(source, change.first, change.second)
            }
            if (pendingChanges.isNotEmpty()) FrontendSyncManager.resyncAll()
            onDismiss()
        }) { Text(stringResource(R.string.okay)) }
    }
    // Closes without calling FrontendSyncManager, so queued changes and row edits are not applied.
    val dismissButton: @Composable () -> Unit = {
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
    }
    val title: @Composable () -> Unit = {}
    val text: @Composable () -> Unit = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Assignment overwrites any earlier entry for the same source, so only the last pick
            // or clear for that source is applied. For example, picking /a and then clearing
            // leaves ("", migrate).
            sources.forEach { (source, label) ->
                FrontendSyncSourceRow(
                    source = source,
                    label = label,
                    onChangeQueued = { newPath, migrate ->
                        pendingChanges[source] = newPath to migrate
                    },
                )
            }
        }
    }

    // Themes with a menu style get the styled dialog, others the plain one
    val menuStyle = PluviaTheme.spec.menuStyle
    // Arguments are positional, so their order must match the parameters of PlainAlertDialog.
    // MenuStyledAlertDialog takes the same list with menuStyle in front.
    if (menuStyle == null) {
        PlainAlertDialog(
            onDismiss,
            confirmButton,
            Modifier,
            dismissButton,
            null,
            title,
            text,
            AlertDialogDefaults.shape,
            containerColor,
            AlertDialogDefaults.iconContentColor,
            titleColor,
            textColor,
            AlertDialogDefaults.TonalElevation,
            DialogProperties(),
            DialogDefaultFocus.Dismiss,
        )
    } else {
        MenuStyledAlertDialog(
            menuStyle,
            onDismiss,
            confirmButton,
            Modifier,
            dismissButton,
            null,
            title,
            text,
            AlertDialogDefaults.shape,
            containerColor,
            AlertDialogDefaults.iconContentColor,
            titleColor,
            textColor,
            AlertDialogDefaults.TonalElevation,
            DialogProperties(),
            DialogDefaultFocus.Dismiss,
        )
    }
}

/**
 * Each row keeps its own displayed path and updates it as soon as the user picks or clears.
 * Nothing is persisted here; the row only reports the edit through onChangeQueued.
 */
@Composable
private fun FrontendSyncSourceRow(
    source: GameSource,
    label: String,
    onChangeQueued: (directory: String, migrate: Boolean) -> Unit,
) {
    // Keyed on source, so the row reloads the stored path from PrefManager if it is reused for a
    // different source.
    var currentPath by remember(source) { mutableStateOf(PrefManager.getFrontendSyncDir(source)) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // Holds the path waiting for confirmation; an empty string means the user asked to clear.
    var pendingPath by remember { mutableStateOf("") }

    // Replacing an existing directory asks for confirmation first
    val pickerCallback: (String) -> Unit = { newPath: String ->
        if (currentPath.isNotEmpty()) {
            // A path is already set, so queuing waits for the confirmation dialog and the row
            // keeps showing the old path until the user answers.
            pendingPath = newPath
            showClearConfirm = true
        } else {
            // Nothing was set, so nothing can be migrated: the path is shown and queued at once
            // with migrate = false.
            currentPath = newPath
            onChangeQueued(newPath, false)
        }
    }
    // The picker calls pickerCallback with the chosen directory path.
    val folderPicker = rememberCustomGameFolderPicker(pickerCallback)

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width, so the icons stay at the end; long paths
        // shrink to one ellipsized line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty path shows the "not set" string instead of a blank line.
            Text(
                text = currentPath.ifEmpty { stringResource(R.string.frontend_sync_not_set) },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = { folderPicker.launchPicker() }) {
            Icon(
                Icons.Default.FolderOpen,
                contentDescription = stringResource(R.string.frontend_sync_pick_directory_cd, label),
            )
        }
        // The clear button appears only when a path is set. It reuses the replace confirmation
        // with pendingPath = "", so either answer queues an empty directory.
        if (currentPath.isNotEmpty()) {
            IconButton(onClick = {
                pendingPath = ""
                showClearConfirm = true
            }) {
                Icon(
                    Icons.Default.Clear,
                    contentDescription = stringResource(R.string.frontend_sync_clear_directory_cd, label),
                )
            }
        }
    }

    // Both buttons commit pendingPath and differ only in the migrate flag: confirm queues true,
    // dismiss queues false. Only onDismissRequest leaves currentPath and the queue unchanged.
    // Example: the path is /a, the user picks /b, then confirms; currentPath becomes /b and ("/b",
    // true) is queued.
    if (showClearConfirm) {
        val containerColor = PluviaTheme.dialogContainerColor
        val titleColor = PluviaTheme.dialogTitleColor
        val textColor = PluviaTheme.dialogTextColor
        // Cancels the edit; pendingPath keeps its value but is overwritten before the next time it
        // is used.
        val onDismissRequest = { showClearConfirm = false }

        val confirmButton: @Composable () -> Unit = {
            TextButton(onClick = {
                currentPath = pendingPath
                onChangeQueued(pendingPath, true)
                showClearConfirm = false
            }) {
                Text(stringResource(R.string.frontend_sync_clear_confirm_migrate))
            }
        }
        val dismissButton: @Composable () -> Unit = {
            TextButton(onClick = {
                currentPath = pendingPath
                onChangeQueued(pendingPath, false)
                showClearConfirm = false
            }) {
                Text(stringResource(R.string.frontend_sync_clear_confirm_no_migrate))
            }
        }
        val title: @Composable () -> Unit = {}
        // Formats the message with the source's extension with all leading dots removed. For
        // example, ".ext" becomes "ext".
        val text: @Composable () -> Unit = {
            Text(
                stringResource(
                    R.string.frontend_sync_clear_confirm_message,
                    FrontendSyncManager.extensionFor(source).trimStart('.'),
                ),
            )
        }

        // Same theme choice as the outer dialog, with the same positional argument order.
        val menuStyle = PluviaTheme.spec.menuStyle
        if (menuStyle == null) {
            PlainAlertDialog(
                onDismissRequest,
                confirmButton,
                Modifier,
                dismissButton,
                null,
                title,
                text,
                AlertDialogDefaults.shape,
                containerColor,
                AlertDialogDefaults.iconContentColor,
                titleColor,
                textColor,
                AlertDialogDefaults.TonalElevation,
                DialogProperties(),
                DialogDefaultFocus.Dismiss,
            )
        } else {
            MenuStyledAlertDialog(
                menuStyle,
                onDismissRequest,
                confirmButton,
                Modifier,
                dismissButton,
                null,
                title,
                text,
                AlertDialogDefaults.shape,
                containerColor,
                AlertDialogDefaults.iconContentColor,
                titleColor,
                textColor,
                AlertDialogDefaults.TonalElevation,
                DialogProperties(),
                DialogDefaultFocus.Dismiss,
            )
        }
    }
}

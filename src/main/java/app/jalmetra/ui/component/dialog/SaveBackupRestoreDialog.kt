/*
 * Shows the save backups as a radio list and hands the chosen one to onRestore only after the user
 * confirms in a second dialog. The selected index and the confirming flag are local Compose state.
 * While confirming, the confirmation dialog replaces the list dialog instead of stacking on top of
 * it. The button, title and body slot lambdas are built once and passed unchanged to either a
 * plain or a menu-styled alert dialog, depending on the theme.
 */
package app.jalmetra.ui.component.dialog

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.R
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.ringSelectable
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.CloudSaveBackupManager

import java.text.DateFormat
import java.util.Date

/** Lets the user pick a save backup and restore it after a confirmation step. */
@Composable
fun SaveBackupRestoreDialog(
    backups: List<CloudSaveBackupManager.SaveBackup>,
    onRestore: (CloudSaveBackupManager.SaveBackup) -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty list renders nothing and does not call onDismiss. This guard is also what keeps
    // backups.first() below from throwing.
    if (backups.isEmpty()) return

    val context = LocalContext.current
    // The formatter is created once per composition and shared by the confirmation message and
    // every row. It uses the default locale, with a medium date and a short time.
    val dateFormat = remember {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    }
    // Keyed on backups, so a new list instance resets the selection to index 0. Otherwise the
    // selection survives recomposition and a trip through the confirmation dialog.
    var selectedIndex by remember(backups) { mutableIntStateOf(0) }
    // Not keyed on backups, so a pending confirmation stays open if the list instance changes.
    var confirming by remember { mutableStateOf(false) }
    // Falls back to the first backup if the index is out of range. For example, selectedIndex 3 on
    // a two-item list yields backups[0].
    val selected = backups.getOrNull(selectedIndex) ?: backups.first()

    // This composable stays composed while confirming, so cancelling returns to the list with the
    // same row still selected.
    if (confirming) {
        // Confirming clears the flag before calling onRestore. Dismissing and cancelling only
        // clear the flag, which brings back the list dialog.
        MessageDialog(
            visible = true,
            onDismiss = { confirming = false },
            onConfirmClick = {
                confirming = false
                onRestore(selected)
            },
            onDismissClick = { confirming = false },
            confirmBtnText = stringResource(R.string.save_backup_restore_button),
            dismissBtnText = stringResource(R.string.cancel),
            title = stringResource(R.string.save_backup_restore_confirm_title),
            message = stringResource(
                R.string.save_backup_restore_confirm_message,
                dateFormat.format(Date(selected.createdAt)),
            ),
        )
        // Returning here keeps the list dialog out of composition while the confirmation is shown.
        return
    }

    val containerColor = PluviaTheme.dialogContainerColor
    val titleColor = PluviaTheme.dialogTitleColor
    val textColor = PluviaTheme.dialogTextColor

    // The restore button does not restore anything itself; it only switches this dialog into the
    // confirmation step.
    val confirmButton: @Composable () -> Unit = {
        RingTextButton(onClick = { confirming = true }) {
            Text(stringResource(R.string.save_backup_restore_button))
        }
    }
    val dismissButton: @Composable () -> Unit = {
        RingTextButton(onClick = onDismiss) {
            Text(stringResource(R.string.cancel))
        }
    }
    val title: @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_backup_restore_title))
    }
    // selectableGroup marks the rows as a single radio group for accessibility. verticalScroll
    // lets a long list scroll inside the dialog body.
    val text: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .selectableGroup()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            backups.forEachIndexed { index, backup ->
                val size = Formatter.formatShortFileSize(context, backup.sizeBytes)
                // The file count is used both to choose the plural form and as its format
                // argument, so one file picks the singular wording and shows the number.
                val sizeAndFiles = stringResource(
                    R.string.save_backup_size_and_count,
                    size,
                    pluralStringResource(
                        R.plurals.save_backup_file_count,
                        backup.fileCount,
                        backup.fileCount,
                    ),
                )
                // The whole row, at least 56dp tall, is the click target. Only the first row
                // requests focus when the dialog opens, whichever row is selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .then(if (index == 0) Modifier.focusOnOpen() else Modifier)
                        .ringSelectable(
                            selected = index == selectedIndex,
                            role = Role.RadioButton,
                            shape = PluviaTheme.shape(8.dp),
                            onClick = { selectedIndex = index },
                        )
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the radio is only an indicator, and the row's
                    // ringSelectable handles every click.
                    RadioButton(selected = index == selectedIndex, onClick = null)
                    Column(
                        modifier = Modifier.padding(start = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only PRE_RESTORE gets the before-restore label; every other kind is
                        // labelled as a before-sync backup.
                        val label = stringResource(
                            if (backup.kind == CloudSaveBackupManager.Kind.PRE_RESTORE) {
                                R.string.save_backup_before_restore
                            } else {
                                R.string.save_backup_before_sync
                            },
                        )
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = dateFormat.format(Date(backup.createdAt)),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = sizeAndFiles,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    // Themes with a menu style get the styled dialog, others the plain one.
    val menuStyle = PluviaTheme.spec.menuStyle
    // Both branches pass identical arguments apart from menuStyle. DialogDefaultFocus.None leaves
    // the first row's focusOnOpen as the only focus request in this dialog.
    if (menuStyle == null) {
        PlainAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = confirmButton,
            modifier = Modifier,
            dismissButton = dismissButton,
            icon = null,
            title = title,
            text = text,
            shape = AlertDialogDefaults.shape,
            containerColor = containerColor,
            iconContentColor = AlertDialogDefaults.iconContentColor,
            titleContentColor = titleColor,
            textContentColor = textColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
            properties = DialogProperties(),
            defaultFocus = DialogDefaultFocus.None,
        )
    } else {
        MenuStyledAlertDialog(
            menuStyle = menuStyle,
            onDismissRequest = onDismiss,
            confirmButton = confirmButton,
            modifier = Modifier,
            dismissButton = dismissButton,
            icon = null,
            title = title,
            text = text,
            shape = AlertDialogDefaults.shape,
            containerColor = containerColor,
            iconContentColor = AlertDialogDefaults.iconContentColor,
            titleContentColor = titleColor,
            textContentColor = textColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
            properties = DialogProperties(),
            defaultFocus = DialogDefaultFocus.None,
        )
    }
}

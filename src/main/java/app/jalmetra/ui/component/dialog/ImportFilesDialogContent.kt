/*
 * Renders the body of a dialog where the user picks files, chooses a destination folder through a
 * container folder browser, and starts copying the files there. Most of its state lives in Compose
 * state holders passed in by the caller. The composable reads them on every recomposition and
 * writes back only on user actions: removing a file, toggling replace, or reporting an explorer
 * error. The file picker and the import button hand work to code outside this file. While
 * importing is true, the inputs are disabled and a progress row takes the place of the summary and
 * the import button.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerFileImporter
import app.jalmetra.utils.FormatUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * importing and folder are plain values captured when the instance is built, so the UI shows a new
 * import state or destination only through a fresh instance. The MutableState, MutableIntState and
 * MutableLongState fields are read on each recomposition instead.
 */
class ImportFilesDialogContent(
    private val gameName: String,
    private val importing: Boolean,
    private val dismiss: () -> Unit,
    private val folder: File?,
    private val selectedFiles: SnapshotStateList<ContainerFileImporter.PendingFile>,
    private val browser: ContainerFolderBrowserState,
    private val pickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val replaceExisting: MutableState<Boolean>,
    private val importCount: MutableIntState,
    private val progressTotal: MutableLongState,
    private val progressBytes: MutableLongState,
    private val progressIndex: MutableIntState,
    private val progressFileName: MutableState<String>,
    private val importJob: MutableState<Job?>,
    private val root: ResolvedModTargetRoot?,
    private val scope: CoroutineScope,
    private val failedNames: MutableState<List<String>>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // Fills the dialog. The header and divider stay fixed while the inner column takes the
        // remaining space.
        Column(Modifier.fillMaxSize()) {
            // Dismissal is blocked while importing, so the dialog cannot be closed mid-copy. The
            // only way to stop the copy from here is the cancel action on the progress row.
            ContainerFilesDialogHeader(
                icon = Icons.Default.UploadFile,
                title = stringResource(R.string.import_files_title),
                subtitle = gameName,
                dismissEnabled = !importing,
                onDismiss = dismiss,
            )
            HorizontalDivider()
            // weight(1f) gives the scrollable body all height left under the header. Because
            // padding comes after verticalScroll, the padding scrolls together with the content.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                ContainerFilesSection(
                    icon = Icons.Default.UploadFile,
                    title = stringResource(R.string.import_files_step_choose_files),
                    subtitle = stringResource(R.string.import_files_pick_hint),
                ) {
                    RingButton(enabled = !importing, onClick = { pickerLauncher.launch(arrayOf("*/*")) }) {
                        Icon(Icons.Default.UploadFile, null)
                        Text("Select files")
                    }
                    // With an empty selection a hint is shown instead of the list. The import
                    // button is disabled in the same case.
                    if (selectedFiles.isEmpty()) {
                        Text(
                            "No files selected yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Rows are rebuilt from the current list on each recomposition.
                            // Because selectedFiles is a SnapshotStateList, additions and removals
                            // trigger that recomposition.
                            selectedFiles.forEach { file ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.InsertDriveFile,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Column(
                                        Modifier
                                            .weight(1f)
                                            .padding(start = 8.dp),
                                    ) {
                                        Text(
                                            file.displayName,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        // A size of zero or less is shown as "Unknown size", so a
                                        // file reported with size -1 or 0 never displays a byte
                                        // count.
                                        Text(
                                            if (file.size > 0L) FormatUtils.formatBytes(file.size) else "Unknown size",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    IconButton(
                                        onClick = { selectedFiles.remove(file) },
                                        enabled = !importing,
                                    ) {
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = "Remove file",
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                ContainerFilesSection(
                    icon = Icons.Default.Folder,
                    title = stringResource(R.string.import_files_step_choose_destination),
                    subtitle = stringResource(R.string.import_files_destination_hint),
                ) {
                    // Explorer failures are written to errorMessage and appear in red at the
                    // bottom of this column. Any previous message is replaced.
                    ContainerFolderExplorer(
                        browser,
                        context = context,
                        enabled = !importing,
                        onError = { message -> errorMessage.value = message },
                    )
                }

                // Both the whole row and the checkbox itself write replaceExisting, so a tap on
                // the label text also toggles the option. Both are disabled while importing.
                Row(
                    Modifier.ringClickable(
                        enabled = !importing,
                        shape = PluviaTheme.shape(8.dp),
                        onClick = { replaceExisting.value = !replaceExisting.value },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = replaceExisting.value,
                        onCheckedChange = { replaceExisting.value = it },
                        enabled = !importing,
                    )
                    Text(stringResource(R.string.import_files_replace_existing))
                }

                if (importing) {
                    // coerceAtLeast(1) keeps the divisions below from dividing by zero when
                    // importCount is still 0.
                    val total = importCount.intValue.coerceAtLeast(1)
                    // This is the fraction of the current file already copied. For example, 512 of
                    // 2048 bytes gives 0.25. The clamp keeps the value in 0..1 if the byte count
                    // overshoots the total.
                    val filePercent =
                        if (progressTotal.longValue > 0) {
                            (progressBytes.longValue.toFloat() / progressTotal.longValue).coerceIn(0f, 1f)
                        } else {
                            // An unknown or zero file total counts as no progress within the
                            // current file.
                            0f
                        }
                    // The title receives a 1-based file number, so index 0 of 4 is passed as 1 and
                    // 4.
                    ContainerFilesProgressRow(
                        title = stringResource(
                            R.string.import_files_progress,
                            progressIndex.intValue + 1,
                            total,
                        ),
                        progress = (progressIndex.intValue + filePercent) / total,
                        detail = progressFileName.value,
                        onCancel = { importJob.value?.cancel() },
                    )
                } else {
                    // Cases are checked in order. An empty selection wins over a chosen folder,
                    // and the size summary appears only when files exist but no destination is
                    // set.
                    val targetSummary =
                        when {
                            selectedFiles.isEmpty() -> stringResource(R.string.container_files_none_selected)
                            folder != null ->
                                stringResource(
                                    R.string.import_files_copy_summary,
                                    selectedFiles.size,
                                    browser.displayPath(folder),
                                )
                            else -> {
                                // Only positive sizes are summed, so sizes 100, -1 and 50 give a
                                // total of 150 bytes. Files of unknown size are counted in the
                                // number of files but not in the byte total.
                                val totalBytes = selectedFiles.sumOf { file -> file.size.takeIf { it > 0L } ?: 0L }
                                stringResource(
                                    R.string.import_files_selection_summary,
                                    selectedFiles.size,
                                    FormatUtils.formatBytes(totalBytes),
                                )
                            }
                        }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            targetSummary,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(12.dp))
                        // The button needs both files and a destination. When the size summary is
                        // shown, the button is therefore disabled until a folder is chosen.
                        RingButton(
                            enabled = selectedFiles.isNotEmpty() && folder != null,
                            onClick = {
                                // The import with its free-space check, summary and cancel.
                                startImport(
                                    root, folder, selectedFiles, context, browser, scope, errorMessage, failedNames,
                                    importCount, progressIndex, progressFileName, progressBytes, progressTotal,
                                    replaceExisting, importJob,
                                )
                            },
                        ) { Text("Import files") }
                    }
                }
                // The message stays visible until some code sets errorMessage back to null.
                // Nothing in this method clears it.
                errorMessage.value?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
                // Names of files that failed to import are listed under a header. The list stays
                // until failedNames is replaced with an empty list.
                if (failedNames.value.isNotEmpty()) {
                    Column {
                        Text(
                            stringResource(R.string.import_files_failed_header),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        failedNames.value.forEach { name ->
                            Text(name, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a full-screen dialog where the user picks files in a container folder browser and copies
 * them out with ContainerFileExporter, showing progress, allowing cancellation and summarising the
 * result. The selection is a map from file to size that feeds the summary line and the export
 * call. Pressing export first checks the storage permission on devices below Android Q, then
 * launches a coroutine whose progress callback writes into the state that the progress row reads.
 * The running Job acts as the busy flag: while it is non-null, browsing, dismissal and the
 * selection controls are disabled, and ending the coroutine in any way clears it and refreshes the
 * browser.
 */
package app.jalmetra.ui.component.dialog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.jalmetra.R
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerFileExporter
import app.jalmetra.utils.FormatUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun ExportFilesDialog(
    exporting: Boolean,
    gameName: String,
    steamSaveDir: File?,
    winePrefix: String,
    onDismissRequest: () -> Unit,
) {
    // The return comes before any remember call, so when the flag turns false every piece of state
    // below leaves the composition, and it starts fresh the next time the flag turns true.
    if (!exporting) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val browser = rememberContainerFolderBrowserState(steamSaveDir, winePrefix)

    // Keys are the chosen files and values are the sizes reported by the browser, which are summed
    // for the selection summary.
    val selected = remember { mutableStateMapOf<File, Long>() }
    var failures by remember { mutableStateOf<List<String>>(emptyList()) }
    var permissionDenied by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    var totalFiles by remember { mutableIntStateOf(0) }
    var fileIndex by remember { mutableIntStateOf(0) }
    var fileName by remember { mutableStateOf("") }
    var bytesCopied by remember { mutableLongStateOf(0L) }
    // -1 marks a file whose size is not yet known, and the progress math treats any total that is
    // not positive as a zero fraction.
    var bytesTotal by remember { mutableLongStateOf(-1L) }

    val destinationLabel = remember(gameName) {
        ContainerFileExporter.destinationLabel(gameName)
    }

    // This does nothing on an empty selection; otherwise it clears the previous run's failures,
    // permission error and progress counters before launching, so stale values never show in the
    // new run.
    fun startExport() {
        if (selected.isEmpty()) return
        failures = emptyList()
        permissionDenied = false
        // Sorting by name, ignoring case, fixes the export order: "a.sav", "B.sav", "c.sav" stay
        // in that order instead of "B.sav" coming first as it would by code point.
        val files = selected.keys.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        totalFiles = files.size
        fileIndex = 0
        fileName = ""
        bytesCopied = 0L
        bytesTotal = -1L

        // Storing the Job makes isExporting true, which disables the browser and dismissal and
        // replaces the selection controls with the progress row.
        job = scope.launch {
            try {
                // The callback writes each report straight into Compose state; the index is shown
                // as fileIndex + 1, so it counts from zero.
                val result = ContainerFileExporter.export(context, files, gameName) { idx, name, copied, total ->
                    fileIndex = idx
                    fileName = name
                    bytesCopied = copied
                    bytesTotal = total
                }
                val summary = buildList {
                    add(context.getString(R.string.export_files_saved_result, result.copied, result.destinationLabel))
                    if (result.failed.isNotEmpty()) {
                        add(context.getString(R.string.container_files_result_failed, result.failed.size))
                    }
                }
                // The saved count and the optional failed count are joined into one message, for
                // example "3 files saved to X. 1 failed" when a file failed.
                SnackbarManager.show(summary.joinToString(". "))
                failures = result.failed
                // The selection is cleared only after a completed export, so a cancelled run keeps
                // what the user picked.
                selected.clear()
            } catch (e: CancellationException) {
                SnackbarManager.show(context.getString(R.string.export_files_cancelled))
                throw e
            } finally {
                // Clearing the job on every exit path returns the dialog to its idle state, and
                // the refresh lets the browser show the folder's current contents.
                job = null
                browser.refresh()
            }
        }
    }

    // This is worked out again on each recomposition from the job state, so the UI follows the
    // coroutine's lifetime.
    val isExporting = job != null

    // A granted permission starts the export at once; a refusal sets the flag that shows the error
    // text under the buttons.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startExport()
        } else {
            permissionDenied = true
        }
    }

    // WRITE_EXTERNAL_STORAGE is checked only below Android Q; from Q onward the export starts
    // without asking.
    val requestExport = {
        val needsStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

        if (needsStorage) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            startExport()
        }
    }

    // Both the system dismiss and the header close button go through this guard, so nothing closes
    // the dialog while an export is running.
    val dismiss = {
        if (!isExporting) onDismissRequest()
    }

    // Turning off the platform default width lets the Surface fill the screen, and turning off
    // dismiss on outside click stops a stray tap from closing it.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // This host state is drawn by the SnackbarHost at the bottom of the Surface, inside the
        // dialog's own window.
        val snackbarHost = rememberDialogSnackbarHost()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ContainerFilesDialogHeader(
                    icon = Icons.Default.FileDownload,
                    title = stringResource(R.string.export_files_title),
                    subtitle = gameName,
                    dismissEnabled = !isExporting,
                    onDismiss = dismiss,
                )
                HorizontalDivider()

                // The weight gives this column the height the header leaves, and only this part
                // scrolls, so the header stays fixed.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    ContainerFilesSection(
                        icon = Icons.Default.FileDownload,
                        title = stringResource(R.string.export_files_source),
                        subtitle = stringResource(R.string.export_files_source_hint),
                    ) {
                        ContainerFolderBrowser(
                            state = browser,
                            enabled = !isExporting,
                            emptyContainerText = stringResource(R.string.export_files_no_container),
                            selectMode = true,
                            selectedFiles = selected.keys,
                            onToggleFile = { file, sizeBytes ->
                                if (selected.containsKey(file)) {
                                    selected.remove(file)
                                } else {
                                    selected[file] = sizeBytes
                                }
                            },
                        )
                    }

                    if (isExporting) {
                        // Clamping to 1 stops a division by zero before the exporter sets a count.
                        val total = totalFiles.coerceAtLeast(1)
                        // Example: 50 of 200 bytes copied gives 0.25; with fileIndex 1 and total 4
                        // the bar shows (1 + 0.25) / 4 = 0.3125 under the title "2 of 4".
                        val fileFraction = if (bytesTotal > 0L) {
                            (bytesCopied.toFloat() / bytesTotal).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                        ContainerFilesProgressRow(
                            title = stringResource(R.string.export_files_progress, fileIndex + 1, total),
                            progress = (fileIndex + fileFraction) / total,
                            detail = fileName,
                            onCancel = { job?.cancel() },
                        )
                    } else {
                        Column {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    text = when {
                                        // The summary adds up the stored sizes, for example files
                                        // of 1000 and 2048 bytes are shown as the formatted total
                                        // of 3048 bytes.
                                        selected.isEmpty() -> stringResource(R.string.container_files_none_selected)
                                        else -> stringResource(
                                            R.string.export_files_selection_summary,
                                            selected.size,
                                            FormatUtils.formatBytes(selected.values.sum()),
                                        )
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.weight(1f),
                                )
                                if (selected.isNotEmpty()) {
                                    RingTextButton(onClick = { selected.clear() }) {
                                        Text(stringResource(R.string.container_files_clear))
                                    }
                                }
                                Spacer(Modifier.width(8.dp))
                                // The button is disabled on an empty selection, and startExport
                                // repeats that check.
                                RingButton(onClick = requestExport, enabled = selected.isNotEmpty()) {
                                    Text(stringResource(R.string.export_files_export_button, selected.size))
                                }
                            }
                            Text(
                                text = stringResource(R.string.export_files_saved_to, destinationLabel),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            if (permissionDenied) {
                                Text(
                                    text = stringResource(R.string.export_files_permission_needed),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }

                    // The failed names from the last completed export stay visible until the next
                    // export starts, whether or not one is running.
                    if (failures.isNotEmpty()) {
                        Column {
                            Text(
                                text = stringResource(R.string.export_files_failed_header),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                            failures.forEach { name ->
                                Text(
                                    text = name,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
            // Wrapping the content to its own size and aligning it bottom-centre lets the snackbar
            // overlay the column without taking layout space.
            SnackbarHost(snackbarHost, Modifier.wrapContentSize(Alignment.BottomCenter))
        }
    }
}

/*
 * Shows a full-screen dialog that queues files picked from device storage and copies them into the
 * folder the browser currently shows. The picker callback fills the remembered pending list, and
 * startImport reads it together with the progress holders. startImport checks the target and free
 * space, then launches one coroutine that streams progress through ContainerFileImporter.import
 * and reports a snackbar summary. The importJob holder is the shared signal: while it is non-null
 * the UI counts as importing and dismissal is refused, and it is reset in a finally block.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.os.StatFs
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerFileImporter
import app.jalmetra.utils.FormatUtils
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * "Import files" dialog: pick one or more files from device storage and copy
 * them into the currently displayed folder of the wine prefix.
 * Dismissal is blocked while an import is running.
 */
@Composable
fun ImportFilesDialog(
    visible: Boolean,
    gameName: String,
    rootDir: File?,
    winePrefix: String,
    onDismissRequest: () -> Unit,
) {
    // Returning before any remember call drops all dialog state when hidden, so each reopening
    // starts with an empty queue and reset progress.
    if (!visible) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val browser = rememberContainerFolderBrowserState(rootDir, winePrefix)
    val root = browser.root
    val current = browser.folder

    // Filled by the picker callback and emptied only after an import finishes normally, so a
    // cancelled batch stays queued.
    val pendingFiles = remember { mutableStateListOf<ContainerFileImporter.PendingFile>() }
    val overwrite = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val failedFiles = remember { mutableStateOf<List<String>>(emptyList()) }
    // A non-null job is the only marker of a running import; the importing flag below is derived
    // from it.
    val importJob = remember { mutableStateOf<Job?>(null) }

    val importTotal = remember { mutableIntStateOf(0) }
    val progressIndex = remember { mutableIntStateOf(0) }
    val progressName = remember { mutableStateOf("") }
    val progressFileBytes = remember { mutableLongStateOf(0L) }
    // A value of -1 stands for an unknown size until the first onProgress call reports a real
    // total.
    val progressFileTotal = remember { mutableLongStateOf(-1L) }

    val importing = importJob.value != null

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The document picker returns an empty list when the user backs out, so nothing is
            // launched in that case.
            scope.launch { importPickedUris(context, uris, pendingFiles) }
        }
    }

    // Dismissal is blocked while importing.
    val onDismiss: () -> Unit = { if (!importing) onDismissRequest() }

    // Taps outside are ignored entirely, and a back press goes through onDismiss, which refuses
    // while importing.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        val snackbarHost = rememberDialogSnackbarHost()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The call returns a composable lambda that is invoked right away with the shared
            // state holders.
            ImportFilesDialogContent(
                gameName,
                importing,
                onDismiss,
                current,
                pendingFiles,
                browser,
                picker,
                context,
                errorMsg,
                overwrite,
                importTotal,
                progressFileTotal,
                progressFileBytes,
                progressIndex,
                progressName,
                importJob,
                root,
                scope,
                failedFiles,
            )()
            SnackbarHost(snackbarHost, Modifier.wrapContentSize(Alignment.BottomCenter))
        }
    }
}

internal fun startImport(
    root: ResolvedModTargetRoot?,
    current: File?,
    pendingFiles: SnapshotStateList<ContainerFileImporter.PendingFile>,
    context: Context,
    browser: ContainerFolderBrowserState,
    scope: CoroutineScope,
    errorMsg: MutableState<String?>,
    failedFiles: MutableState<List<String>>,
    importTotal: MutableIntState,
    progressIndex: MutableIntState,
    progressName: MutableState<String>,
    progressFileBytes: MutableLongState,
    progressFileTotal: MutableLongState,
    overwrite: MutableState<Boolean>,
    importJob: MutableState<Job?>,
) {
    // Missing root, missing target folder or an empty queue make the call a silent no-op.
    val imageRoot = root ?: return
    val target = current ?: return
    val files = pendingFiles.toList()
    if (files.isEmpty()) return
    // Earlier errors and failure lists are cleared before validation, so a rejected target leaves
    // the UI without a message.
    errorMsg.value = null
    failedFiles.value = emptyList()
    // Never write outside the resolved container/prefix subtree.
    if (!ContainerFileImporter.ensureInside(imageRoot.dir, target) ||
        !target.isDirectory
    ) {
        return
    }
    // Pre-flight free-space check for the batch.
    val totalBytes = pendingFiles.filter { it.size > 0L }.sumOf { it.size }
    // If StatFs throws, free space counts as unlimited and the check always passes.
    val freeBytes = runCatching { StatFs(target.path).availableBytes }.getOrDefault(Long.MAX_VALUE)
    // For example, 3 GB queued against 2 GB free sets the error text and starts nothing.
    if (totalBytes > freeBytes) {
        errorMsg.value = context.getString(
            R.string.import_files_not_enough_space,
            FormatUtils.formatBytes(totalBytes),
            FormatUtils.formatBytes(freeBytes),
        )
        return
    }
    // The label is computed before launch, so the summary names the folder as it was when the
    // import began.
    val targetLabel = browser.displayPath(target)
    // Progress holders are reset before the job exists, so the first frame in importing mode shows
    // zero progress.
    importTotal.intValue = files.size
    progressIndex.intValue = 0
    progressName.value = ""
    progressFileBytes.longValue = 0L
    progressFileTotal.longValue = -1L

    // Assigning the job switches the dialog into importing mode, which blocks dismissal.
    importJob.value = scope.launch {
        try {
            val result = ContainerFileImporter.import(
                context = context,
                files = files,
                targetDir = target,
                overwrite = overwrite.value,
                onProgress = { idx, name, bytes, total ->
                    progressIndex.intValue = idx
                    progressName.value = name
                    progressFileBytes.longValue = bytes
                    progressFileTotal.longValue = total
                },
            )
            // With 3 copied, 1 skipped and no failures, the result is two sentences joined with ".
            // ".
            val summary = buildList {
                add(context.getString(R.string.import_files_result, result.copied, targetLabel))
                if (result.skipped > 0) {
                    add(context.getString(R.string.import_files_result_skipped, result.skipped))
                }
                if (result.failed.isNotEmpty()) {
                    add(context.getString(R.string.container_files_result_failed, result.failed.size))
                }
            }
            SnackbarManager.show(summary.joinToString(". "))
            failedFiles.value = result.failed
            pendingFiles.clear()
        } catch (e: CancellationException) {
            SnackbarManager.show(context.getString(R.string.import_files_cancelled))
            // Rethrowing keeps the coroutine cancelled after the snackbar is shown.
            throw e
        } finally {
            // Runs after success, cancellation or any other exception, so the dialog always leaves
            // importing mode and the folder listing is reloaded.
            importJob.value = null
            browser.refresh()
        }
    }
}

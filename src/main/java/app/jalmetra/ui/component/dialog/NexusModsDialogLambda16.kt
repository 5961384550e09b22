/*
 * Packages twenty-five values for a local mod import into a no-argument callback. Each invoke()
 * passes them, in constructor order, to runLocalModImport. The state holders and logLines are
 * shared references, so any changes the callee makes to status, previews, selections, log lines or
 * form fields show up in the composition that owns them.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The pendingImport, progressState and draft fields are nullable. This class forwards null as it
 * is and does no checking of its own. The file and path values are fixed when the instance is
 * built.
 */
internal class NexusModsDialogLambda16(
    private val pendingImport: PendingLocalModImport?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusState: MutableState<NexusDialogStatus>,
    private val item: LibraryItem,
    private val busyState: MutableState<Boolean>,
    private val progressState: MutableFloatState?,
    private val errorState: MutableState<String?>,
    private val warningState: MutableState<String?>,
    private val previewState: MutableState<AnalyzedLocalModImport?>,
    private val selectionState: MutableState<Set<String>>,
    private val logLines: SnapshotStateList<String>,
    private val draft: RecipeDraft?,
    private val nameState: MutableState<String>,
    private val versionState: MutableState<String>,
    private val urlState: MutableState<String>,
    private val tagState: MutableState<String>,
    private val categoryState: MutableState<String?>,
    private val enabledState: MutableState<Boolean>,
    private val dao: ModDao,
    private val doneState: MutableState<Boolean>,
    private val resultState: MutableState<DeploymentResult?>,
    private val countState: MutableState<Int?>,
    private val file: File,
    private val path: String,
) : () -> Unit {
    /**
     * The name, version, url and tag arguments are four adjacent MutableState<String> holders.
     * Swapping two of them in this call would still compile but fill the wrong form field.
     */
    override fun invoke() = runLocalModImport(pendingImport, context, scope, statusState, item, busyState, progressState, errorState, warningState, previewState, selectionState, logLines, draft, nameState, versionState, urlState, tagState, categoryState, enabledState, dao, doneState, resultState, countState, file, path)
}

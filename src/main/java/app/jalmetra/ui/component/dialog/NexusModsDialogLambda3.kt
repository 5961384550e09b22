/*
 * Wraps eighteen values for starting a mod install into a no-argument callback. Each invoke()
 * forwards them, in constructor order, to startModInstall. Holders such as previewState,
 * selectionState and doneState are shared, so their later values come from whatever the callee
 * writes.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The name field is a plain String fixed at construction, unlike nameState, which is a live
 * holder. Here progressState holds a non-null String.
 */
internal class NexusModsDialogLambda3(
    private val busyState: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusState: MutableState<NexusDialogStatus>,
    private val progressState: MutableState<String>,
    private val item: LibraryItem,
    private val errorState: MutableState<String?>,
    private val warningState: MutableState<String?>,
    private val previewState: MutableState<AnalyzedManagedImport?>,
    private val selectionState: MutableState<Set<String>>,
    private val dao: ModDao,
    private val name: String,
    private val file: File,
    private val nameState: MutableState<String>,
    private val versionState: MutableState<String>,
    private val urlState: MutableState<String>,
    private val tagState: MutableState<String>,
    private val doneState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing here reads busyState or any other holder before forwarding, so every invoke()
     * reaches startModInstall.
     */
    override fun invoke() = startModInstall(busyState, context, scope, statusState, progressState, item, errorState, warningState, previewState, selectionState, dao, name, file, nameState, versionState, urlState, tagState, doneState)
}

/*
 * Turns a fixed set of dialog inputs and state holders into a no-argument callback. The
 * constructor captures twenty values, and each invoke() passes all of them, in constructor order,
 * to applyPendingChanges. The MutableState fields are shared references, so any write the callee
 * makes lands in the same state that the creating composable reads.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The apply value is nullable and is forwarded without a check. The references held in file,
 * fileName, profile and item are set once at construction and never change for this instance.
 */
internal class NexusModsDialogLambda1(
    private val apply: PendingApply?,
    private val statusState: MutableState<NexusDialogStatus>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val draftState: MutableState<ManifestImportDraft?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val resultState: MutableState<DeploymentResult?>,
    private val messageState: MutableState<String?>,
    private val file: File,
    private val fileName: String,
    private val dao: ModDao,
    private val profile: ModProfile,
    private val item: LibraryItem,
    private val confirmState: MutableState<PendingPlacementTemplateConfirmation?>,
    private val showState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val countState: MutableState<Int?>,
    private val flagState: MutableState<Boolean>,
    private val doneState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments are positional, and five of them are MutableState<Boolean> (busy, show, loading,
     * flag, done). Reordering these in the constructor or the call still compiles but silently
     * wires the wrong flag.
     */
    override fun invoke() = applyPendingChanges(apply, statusState, context, scope, draftState, errorState, busyState, resultState, messageState, file, fileName, dao, profile, item, confirmState, showState, loadingState, countState, flagState, doneState)
}

/*
 * Acts as a function object of type (Composer, Int) -> Unit that holds a section's eighteen
 * construction values. At call time it adds the composer and changed value it is given and passes
 * everything on to invokeSectionsLambda. Each captured value is read-only, so every call forwards
 * the same arguments.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer

/** Captures the section's arguments and forwards them with the composer to [invokeSectionsLambda]. */
class NexusModsImportSectionsRestartLambda(
    private val selection: PendingCollectionSelection,
    private val selectedKeys: Set<String>,
    private val itemStates: Map<String, PendingModQueueState>,
    private val activeProgress: Long,
    private val completedProgress: Long,
    private val animatedProgress: Boolean,
    private val canDownloadCurrent: Boolean,
    private val clipboardHasText: Boolean,
    private val onToggleSelection: (String, Boolean) -> Unit,
    private val onPasteCollectionKey: () -> Unit,
    private val onStartSelected: () -> Unit,
    private val onSelectAll: () -> Unit,
    private val onClearSelection: () -> Unit,
    private val onRetryFailed: () -> Unit,
    private val onStopQueue: () -> Unit,
    private val onRemoveCompleted: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments go by position: the sixteen section values and callbacks come first, then
     * changedFlags and defaultFlags from construction, then the caller's composer and changed. A
     * new field must therefore sit at the matching position in invokeSectionsLambda's parameter
     * list.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        invokeSectionsLambda(
            selection,
            selectedKeys,
            itemStates,
            activeProgress,
            completedProgress,
            animatedProgress,
            canDownloadCurrent,
            clipboardHasText,
            onToggleSelection,
            onPasteCollectionKey,
            onStartSelected,
            onSelectAll,
            onClearSelection,
            onRetryFailed,
            onStopQueue,
            onRemoveCompleted,
            changedFlags,
            defaultFlags,
            composer,
            changed,
        )
    }
}

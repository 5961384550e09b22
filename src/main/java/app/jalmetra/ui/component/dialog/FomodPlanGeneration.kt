/*
 * Runs FOMOD recipe generation off the main thread and publishes the outcome into Compose state
 * holders. Generation runs on Dispatchers.IO. The result is dropped if the live selection changed
 * meanwhile; otherwise it becomes a PendingFomodResult. Failures other than cancellation go to
 * generationError. generatingPlan is cleared on every exit path, but this function never sets it
 * to true itself.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodRecipeGenerator
import app.jalmetra.mods.PlannedFileStatus

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateFomodPlan(
    selectedByGroup: SnapshotStateMap<String, Set<String>>,
    selectedKeys: Set<String>,
    selectedOptions: List<String>,
    installer: FomodInstaller,
    installId: String,
    baseDraft: RecipeDraft,
    extractedRoot: File,
    environment: FomodEnvironmentSnapshot,
    pendingResult: MutableState<PendingFomodResult?>,
    generationError: MutableState<String?>,
    generatingPlan: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // A blank target relative path falls back to "Data", and the compatibility mode is
            // always fixed to OVERWRITE_COPY here.
            FomodRecipeGenerator.generateForPluginKeys(
                installId = installId,
                installer = installer,
                selectedPluginKeys = selectedKeys,
                targetRoot = baseDraft.targetRoot,
                targetRelativePath = baseDraft.targetRelativePath.ifBlank { "Data" },
                compatibilityMode = "OVERWRITE_COPY",
                rootDir = extractedRoot,
                environment = environment,
            )
        }
        // This compares sets, so option order and repeats across groups do not matter. For
        // example, if the user picks another option during generation, the union no longer equals
        // the snapshot, and nothing is written to pendingResult.
        if (selectedByGroup.values.flatten().toSet() != selectedKeys) {
            // User changed selection between generation start and return; drop stale result.
            return
        }
        val drafts = result.recipes.map { it.toDraft() }
        val plan = result.plan
        // With a null plan, unresolvedCount is 0, the summary is empty and blockingIssues falls
        // back to the result's own list. The summary keeps only UNSUPPORTED, MISSING or CONFLICTED
        // files, formatted as "path: reason".
        pendingResult.value = PendingFomodResult(
            drafts = drafts,
            plan = plan,
            unresolvedCount = plan?.unresolvedCount ?: 0,
            placementIssueSummary = (plan?.files ?: emptyList())
                .filter { it.status == PlannedFileStatus.UNSUPPORTED || it.status == PlannedFileStatus.MISSING || it.status == PlannedFileStatus.CONFLICTED }
                .map { "${it.sourceRelativePath}: ${it.reason}" },
            blockingIssues = plan?.blockingIssues ?: result.blockingIssues,
            selectedOptions = selectedOptions,
            automaticConditionalFileInstalls = installer.conditionalFileInstalls.size,
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of being shown as a
        // generation error.
        throw e
    } catch (e: Throwable) {
        // The simple class name is used when the exception carries no message.
        generationError.value = e.message ?: e.javaClass.simpleName
    } finally {
        generatingPlan.value = false
    }
}

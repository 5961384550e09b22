package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOverlayTarget
import app.jalmetra.mods.ModPlacementConflict
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusCollectionInfo
import app.jalmetra.mods.NexusCollectionFileOrdering
import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo

/** The tabs of the mods manager. */
enum class ManageModsTab {
    IMPORT,
    MODS,
    PLACEMENT,
    ISSUES,
}

/** How a placement is chosen: a scored automatic candidate, the FOMOD installer, or hand-made recipes. */
enum class PlacementChoice {
    AUTOMATIC,
    FOMOD,
    CUSTOM,
}

/** One collection file and what resolving it on the API found: its mod, its file, or why not. */
data class PendingCollectionMod(
    val file: NexusCollectionFile,
    val modInfo: NexusModInfo?,
    val modFile: NexusModFile?,
    val error: String? = null,
) {
    val key: String get() = NexusCollectionFileOrdering.key(file)
}

/** A collection waiting for the user to pick which of its mods to import. */
data class PendingCollectionSelection(
    val collection: NexusCollectionInfo,
    val mods: List<PendingCollectionMod>,
)

enum class CollectionQueueStatus {
    QUEUED,
    IMPORTING,
    DONE,
    FAILED,
    CANCELED,
}

/** Where one collection mod's import stands. */
data class CollectionQueueState(val status: CollectionQueueStatus, val progress: Float?, val statusText: String)

/** One line of the collection import queue. */
data class CollectionQueueEntry(val key: String, val name: String, val state: CollectionQueueState)

/** Which collection mods the list shows. */
enum class CollectionDisplayFilter {
    ALL,
    SELECTED,
    FAILED,
    DONE,
}

/** The collection review list's filter (all files, or required ones only) and order. */
enum class CollectionReviewFilter { ALL, REQUIRED }

enum class CollectionReviewSort { COLLECTION_ORDER, NAME, SIZE }

/** A collection file by its mod and file ids. */
data class FileKey(val gameDomain: String, val modId: Long, val fileId: Long)

/** An archive a collection import already downloaded and imported in this session. */
data class CachedDownload(val installId: String, val sizeBytes: Long)

/** The collection manifest's word on one mod, such as a note from its author. */
data class ManifestModMetadata(val note: String)

/** The failed collection mods to try again, and how often they were tried. */
data class CollectionDownloadRetryState(val keys: Set<String>, val attempt: Int)

/** Where the import section of the dialog stands. */
enum class NexusDialogStatus {
    IDLE,
    WORKING,
    DONE,
    FAILED,
}

/** What deploying an import right away did: files placed and the errors by target. */
data class DeploymentResult(val installId: String, val placed: Int, val errors: Map<String, String>)

/** A local mod just imported, with its files, for a look before it is placed. */
internal data class AnalyzedLocalModImport(val install: ModInstall, val entries: List<ModArchiveEntry>)

/** An archive on the device imported through the manager, with its files. */
internal data class AnalyzedManagedImport(val install: ModInstall, val entries: List<ModArchiveEntry>)

/** A placement template waiting to be used for a new install, with the recipes it would give. */
data class PendingPlacementTemplateConfirmation(val installId: String, val recipes: List<ModPlacementRecipe>)

/** The placement changes of an imported install that wait for the user to apply them. */
data class PendingApply(val installId: String, val recipes: List<ModPlacementRecipe>)

/** An archive the manager imports in the place of a download, before it is registered. */
data class ManifestImportDraft(val installId: String, val modName: String)

/** A category of placement review rows: placed, left out, or not placeable. */
enum class PlacementReviewCategory { PLACED, IGNORED, UNRESOLVED }

/** One file of a reviewed plan as the review list shows it. */
data class PlacementReviewRow(
    val source: String,
    val previousTarget: String,
    val target: String,
    val reason: String,
    val sizeBytes: Long,
    val targetRoot: String,
    val category: PlacementReviewCategory,
)

/** How a recipe draft's folder layout is offered, for the sources it names. */
data class PlacementLayoutModel(
    val visible: Boolean,
    val editable: Boolean,
    val selectedNames: List<String>,
    val multipleFolders: Boolean,
    val resultExample: String,
    val duplicateFolderWarning: Boolean,
)

/** The diagnostics of a game's enabled mods: shared targets, mods without placement, and plugin problems. */
data class ModDiagnosticsSnapshot(
    val conflicts: List<ModOverlayTarget>,
    val missingRecipeInstallIds: Set<String>,
    val gameDef: BethesdaGame?,
    val plugins: List<BethesdaPlugin>,
    val masters: List<BethesdaPluginDependencyIssue>,
    val assets: List<BethesdaPluginAssetIssue>,
)

/**
 * What deploying a profile's order did; [blocked] counts the deployed files changed since they were
 * placed, which kept the new order from being built.
 */
data class ProfileOrderApplyResult(
    val errors: Int,
    val game: BethesdaGame?,
    val plugins: List<BethesdaPlugin>,
    val missingMasterDiagnostics: List<BethesdaPluginDependencyIssue>,
    val assetDiagnostics: List<BethesdaPluginAssetIssue>,
    val removed: Int,
    val blocked: Int = 0,
)

/** The targets a profile deploy would take from something else, and which of them are not approved. */
data class ProfileOrderConflictCheck(
    val conflicts: List<ModPlacementConflict>,
    val unapprovedConflicts: List<ModPlacementConflict>,
    val hasOverwriteApprovals: Boolean,
)


/** Sets one collection mod's line of the queue. */
fun updateQueue(
    queue: SnapshotStateMap<String, CollectionQueueState>,
    context: Context,
    pendingMod: PendingCollectionMod,
    status: CollectionQueueStatus,
    progress: Float?,
    statusText: String,
) {
    queue[pendingMod.key] = CollectionQueueState(status, progress, statusText.ifEmpty { localizedImportStatus(context, status.name) })
}

/** An import step's name in the user's language. */
fun localizedImportStatus(context: Context, status: String): String = context.getString(
    when (status) {
        "Downloading" -> R.string.nexus_status_downloading
        "Copying" -> R.string.nexus_status_copying
        "Unpacking" -> R.string.nexus_status_unpacking
        "DONE" -> R.string.nexus_status_done
        "FAILED" -> R.string.nexus_status_failed
        "CANCELED" -> R.string.nexus_import_canceled
        else -> R.string.nexus_status_queued
    },
)

/** Whether the install is imported and its files can be placed. */
fun ModInstall.canPlaceFiles(): Boolean =
    status in setOf("READY", "APPLIED", "DISABLED") && java.io.File(extractedPath).isDirectory

fun ModInstall.isEnabledInProfile(enabledByInstall: Map<String, Boolean>): Boolean = enabledByInstall[installId] ?: enabled

/** An editor draft of a recipe, and back. */
fun ModPlacementRecipe.toDraft(): RecipeDraft =
    RecipeDraft(sourceSubpath, targetRoot, targetRelativePath, targetFileName, mode, stripPrefixSegments, includeSourceDirectory)

fun RecipeDraft.toRecipe(installId: String): ModPlacementRecipe = ModPlacementRecipe(
    installId = installId, sourceSubpath = sourceSubpath, targetRoot = targetRoot, targetRelativePath = targetRelativePath,
    targetFileName = targetFileName, mode = mode, stripPrefixSegments = stripPrefixSegments, includeSourceDirectory = includeSourceDirectory,
)

/** Flips [path] in the selection. */
fun toggleSelection(selected: MutableState<Set<String>>, path: String) {
    selected.value = if (path in selected.value) selected.value - path else selected.value + path
}

fun archiveBrowserDialogSelected(selected: MutableState<Set<String>>): Set<String> = selected.value

/** The folder above [path] in an archive; "" is its top. */
fun parentArchivePath(path: String): String = path.trimEnd('/').substringBeforeLast('/', "")

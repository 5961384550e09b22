/*
 * Bundles the thirty-nine values a collection selection run takes into a no-argument callback.
 * These include the API client, the download cache, the queue, progress and log holders, and the
 * review screen's filter, sort, search, paging, focus and check state. Each invoke() passes all
 * thirty-nine, in constructor order, to runCollectionSelection. The holders, cache map and log
 * list are shared references, so the review UI sees whatever the callee writes.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusUserInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The selection field is a non-null value fixed at construction, while selectionState is the live,
 * nullable holder of the same type. By the time invoke() runs, that holder may differ or be null.
 * The loadingState field is a read-only State, so the callee cannot set it through this reference.
 * The userInfo field may be null and is passed on unchecked.
 */
internal class NexusModsDialogLambda31(
    private val selection: PendingCollectionSelection,
    private val selectionState: MutableState<PendingCollectionSelection?>,
    private val context: Context,
    private val userInfo: NexusUserInfo?,
    private val scope: CoroutineScope,
    private val loadingState: State<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val item: LibraryItem,
    private val client: NexusApiClient,
    private val progressState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val cache: SnapshotStateMap<FileKey, CachedDownload>,
    private val dao: ModDao,
    private val collectionSlug: String,
    private val collectionName: String,
    private val queueState: MutableState<List<CollectionQueueEntry>>,
    private val fractionState: MutableFloatState,
    private val stepState: MutableState<String>,
    private val logLines: SnapshotStateList<String>,
    private val file: File,
    private val path: String,
    private val draft: RecipeDraft,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String?>,
    private val countState: MutableState<Int?>,
    private val sizeState: MutableState<Long?>,
    private val metadata: Map<String, ManifestModMetadata?>,
    private val visibleState: MutableState<Boolean>,
    private val foldState: MutableState<Boolean>,
    private val filterState: MutableState<CollectionReviewFilter>,
    private val sortState: MutableState<CollectionReviewSort>,
    private val searchState: MutableState<String>,
    private val pageState: MutableState<Int>,
    private val pageSizeState: MutableState<Int>,
    private val hoverState: MutableState<String?>,
    private val focusState: MutableState<String?>,
    private val expandedState: MutableState<String?>,
    private val checkedState: MutableState<Set<String>>,
    private val retryState: MutableState<CollectionDownloadRetryState?>,
) : () -> Unit {
    // The five MutableState<String?> holders (error, body, hover, focus, expanded) and the four
    // MutableState<String> holders (progress, step, title, search) sit among many same-typed
    // arguments. A reordering that keeps the types aligned would still compile but cross-wire the
    // UI state.
    override fun invoke() = runCollectionSelection(selection, selectionState, context, userInfo, scope, loadingState, busyState, item, client, progressState, errorState, cache, dao, collectionSlug, collectionName, queueState, fractionState, stepState, logLines, file, path, draft, titleState, bodyState, countState, sizeState, metadata, visibleState, foldState, filterState, sortState, searchState, pageState, pageSizeState, hoverState, focusState, expandedState, checkedState, retryState)
}

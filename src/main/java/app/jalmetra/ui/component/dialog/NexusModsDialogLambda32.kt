/*
 * Holds the same thirty-nine values as NexusModsDialogLambda31, with the download cache moved to
 * the first position. Each invoke() forwards them, in constructor order, to
 * runCollectionSelectionAgain. Only vals are held, so anything that carries over between runs
 * lives in the shared holders and the cache map, not in this object.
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
 * Because cache is a SnapshotStateMap passed by reference, entries the callee adds or removes
 * remain for any later call and for every other reader of the map. The metadata map, the slug, the
 * name, the draft, the file and the path stay fixed for this instance.
 */
internal class NexusModsDialogLambda32(
    private val cache: SnapshotStateMap<FileKey, CachedDownload>,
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
    // The positional call must keep cache first to match the constructor. Several neighbouring
    // arguments share a type, such as pageState and pageSizeState, or visibleState and foldState,
    // so a swap would still compile but cross-wire their values.
    override fun invoke() = runCollectionSelectionAgain(cache, selection, selectionState, context, userInfo, scope, loadingState, busyState, item, client, progressState, errorState, dao, collectionSlug, collectionName, queueState, fractionState, stepState, logLines, file, path, draft, titleState, bodyState, countState, sizeState, metadata, visibleState, foldState, filterState, sortState, searchState, pageState, pageSizeState, hoverState, focusState, expandedState, checkedState, retryState)
}

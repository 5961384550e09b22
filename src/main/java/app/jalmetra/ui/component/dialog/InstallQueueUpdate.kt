/*
 * Turns one import progress report into an IMPORTING entry for a pending collection mod in the
 * shared queue map.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.mods.ModImportProgress

/**
 * The status text is localized from detail.status through context before updateQueue writes it
 * with detail.progress.
 */
internal fun installQueueUpdate(pendingMod: PendingCollectionMod, detail: ModImportProgress, context: Context, collectionQueue: SnapshotStateMap<String, CollectionQueueState>) = updateQueue(
                        collectionQueue,
                        context,
                        pendingMod,
                        CollectionQueueStatus.IMPORTING,
                        detail.progress,
                        localizedImportStatus(context, detail.status),
                    )

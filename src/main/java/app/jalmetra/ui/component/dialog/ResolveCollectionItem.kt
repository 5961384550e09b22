/*
 * Resolves one collection file while holding a semaphore permit, then bumps a shared counter and
 * posts a progress message of resolved count over total files.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusCollectionInfo
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

/**
 * Resolves one Collection file while holding [gate], then reports the progress through
 * [loadingMessage].
 */
internal suspend fun resolveCollectionItem(
    gate: Semaphore,
    resolvedCount: Ref.IntRef,
    context: Context,
    collection: NexusCollectionInfo,
    file: NexusCollectionFile,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
): PendingCollectionMod {
    val resolved = gate.withPermit { resolveCollectionMod(context, apiClient, file) }
    // Pre-increment yields the new count, so the first finished file shows 1 of
    // collection.files.size, for example 1 of 12, and the last shows 12 of 12.
    val count = ++resolvedCount.element
    loadingMessage.value =
        context.getString(
            R.string.nexus_resolving_collection_item,
            count,
            collection.files.size,
        )
    return resolved
}

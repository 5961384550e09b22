/*
 * Starts one async child per collection file in the receiver scope and awaits them all, so the
 * result keeps the order of collection.files while the shared semaphore caps how many resolve at
 * once.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusCollectionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/** Resolves every file of [collection] concurrently, bounded by [gate]. */
internal suspend fun CoroutineScope.resolveCollectionMods(
    collection: NexusCollectionInfo,
    gate: Semaphore,
    resolvedCount: Ref.IntRef,
    context: Context,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
): List<PendingCollectionMod> = collection.files.map { file ->
    async {
        // Every child shares the same counter and message state, so the progress text reflects
        // completions across all files.
        resolveCollectionItem(
            gate = gate,
            resolvedCount = resolvedCount,
            context = context,
            collection = collection,
            file = file,
            apiClient = apiClient,
            loadingMessage = loadingMessage,
        )
    }
}.awaitAll()

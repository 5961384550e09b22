/*
 * After a fixed 750 ms pause, reconciles pending deployments, resumes interrupted imports and
 * removes orphaned files, then publishes a fresh storage scan into storageBreakdown.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusModManager
import app.jalmetra.service.NexusModImportService

import kotlinx.coroutines.delay

internal suspend fun refreshModStorage(
    context: Context,
    libraryItem: LibraryItem,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    // The delay suspends, so cancelling the calling coroutine during it skips every step below.
    delay(750)
    // Finish pending work and clean up before measuring storage usage.
    NexusModManager.reconcilePendingDeploymentsForApp(context, libraryItem.appId)
    NexusModImportService.resumeInterruptedImports(context)
    NexusModManager.cleanupOrphanedFilesForApp(context, libraryItem.appId)
    storageBreakdown.value = NexusModManager.scanStorageForApp(context, libraryItem.appId)
}

/*
 * Reads the ownership manifest of each install in the current installs state, skipping any install
 * for which ModOwnershipStore.read gives null. The state is read on each collect call, so the
 * result reflects the list at that moment. The cache root comes from libraryItem's appId, and it
 * is shared by all installs.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.runtime.State

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager

internal class NexusModsManifestCollector(
    private val context: Context,
    private val libraryItem: LibraryItem,
    private val installs: State<List<ModInstall>>,
) {
    fun collect(): List<ModOwnershipManifest> {
        val cacheRoot = NexusModManager.cacheRoot(context, libraryItem.appId)
        return installs.value.mapNotNull { install ->
            ModOwnershipStore.read(cacheRoot, install.installId)
        }
    }
}

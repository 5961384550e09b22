/*
 * Loads two ownership records for one install from a single cache root derived from the install's
 * appId. load returns them as a Pair, with the result of read first and the result of readPrevious
 * second.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager

internal class NexusModsOwnershipLoader(
    private val context: Context,
    private val install: ModInstall,
) {
    fun load() = NexusModManager.cacheRoot(context, install.appId).let { cacheRoot ->
        ModOwnershipStore.read(
            cacheRoot = cacheRoot,
            installId = install.installId,
        ) to ModOwnershipStore.readPrevious(
            cacheRoot = cacheRoot,
            installId = install.installId,
        )
    }
}

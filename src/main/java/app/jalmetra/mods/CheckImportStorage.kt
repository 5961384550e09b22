/*
 * Estimates the scratch space needed to import the given files and pairs it with the free space on
 * the app's cache volume.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

fun checkImportStorage(
    context: Context,
    appId: String,
    sequential: Boolean,
    files: List<File>,
): ModStoragePreflight {
    val cacheRoot = NexusModManager.cacheRoot(context, appId)
    // Created first, because usableSpace reads zero for a missing directory.
    cacheRoot.mkdirs()
    val required = if (sequential) {
        NexusModManager.estimateSequentialImportScratchBytes(files)
    } else {
        NexusModManager.estimateImportScratchBytes(files)
    }

    return ModStoragePreflight(required, cacheRoot.usableSpace)
}

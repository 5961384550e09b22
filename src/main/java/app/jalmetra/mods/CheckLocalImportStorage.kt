/*
 * Builds the same preflight for one local source: extraction uses the scratch estimate, and
 * otherwise the source size itself is required.
 */
package app.jalmetra.mods

import android.content.Context

fun checkLocalImportStorage(
    context: Context,
    appId: String,
    requiresExtraction: Boolean,
    sourceBytes: Long,
): ModStoragePreflight {
    val cacheRoot = NexusModManager.cacheRoot(context, appId)
    cacheRoot.mkdirs()
    val required = if (requiresExtraction) {
        NexusModManager.estimateImportScratchBytes(sourceBytes)
    } else {
        // A size of zero or less falls back to 512 MiB, which is 536,870,912 bytes.
        sourceBytes.takeIf { it > 0L } ?: (512L * 1024L * 1024L)
    }

    return ModStoragePreflight(required, cacheRoot.usableSpace)
}

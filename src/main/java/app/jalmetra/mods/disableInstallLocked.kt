package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall

suspend fun disableInstallLocked(context: Context, install: ModInstall, restoreBackups: Boolean): List<String> {
    val dao = NexusModManager.dao(context)
    // Only APPLIED installs have deployed files to remove, so other states just get their row
    // marked disabled.
    if (install.status != "APPLIED") {
        dao.updateInstallEnabled(install.installId, false, "DISABLED")
        return emptyList()
    }
    val overwrites = dao.getOverwriteManifests(install.installId)
    val cache = NexusModManager.cacheRoot(context, install.appId)
    // With no ownership manifest, no files are touched. The row is still disabled, and the caller
    // gets a message.
    val manifest = ModOwnershipStore.read(cache, install.installId) ?: run {
        dao.updateInstallEnabled(install.installId, false, "DISABLED")
        return listOf("Verify and track this mod's installed files before disabling or removing it safely")
    }
    val result = ModOwnershipReconciler.removeOwnedFiles(manifest, overwrites, restoreBackups = restoreBackups)
    val preserved = result.preserved.associateBy { it.normalizedTargetKey }
    // Preserved entries replace the originals by normalized target key. The manifest is saved as
    // DISABLED before the row update.
    ModOwnershipStore.write(cache, manifest.copy(state = ModOwnershipState.DISABLED, files = manifest.files.map { preserved[it.normalizedTargetKey] ?: it.copy() }))
    dao.updateInstallEnabled(install.installId, false, "DISABLED")
    return result.skippedPaths
}

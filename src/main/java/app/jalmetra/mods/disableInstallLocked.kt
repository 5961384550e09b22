/*
 * Disables one mod install and returns the paths left untouched. For an applied install, its owned
 * files are removed and overwritten targets are restored; its ownership manifest is then rewritten
 * as disabled and the database row is updated.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import java.io.File

suspend fun disableInstallLocked(context: Context, install: ModInstall, restoreBackups: Boolean): List<String> {
    val dao = NexusModManager.dao(context)
    // Installs that are not in the applied state place no files, so only the database row changes.
    if (install.status != "APPLIED") {
        dao.updateInstallEnabled(install.installId, false, "DISABLED")
        return emptyList()
    }
    val overwrites = dao.getOverwriteManifests(install.installId)
    val cache = NexusModManager.cacheRoot(context, install.appId)
    // Without a recorded ownership manifest, nothing is removed; the install is still marked
    // disabled and a message is returned.
    val manifest = ModOwnershipStore.read(cache, install.installId) ?: run {
        dao.updateInstallEnabled(install.installId, false, "DISABLED")
        return listOf("Verify and track this mod's installed files before disabling or removing it safely")
    }
    // A target another deployed install places is that install's to put back (the load order or a
    // repair), so the game's original is not restored over it.
    val othersPlaced = ModOwnershipStore.deployedFiles(cache, dao.getInstallsForApp(install.appId).filter { it.installId != install.installId })
        .mapTo(HashSet()) { it.normalizedTargetKey }
    val restorable = overwrites.filterNot { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in othersPlaced }
    val result = ModOwnershipReconciler.removeOwnedFiles(manifest, restorable, restoreBackups = restoreBackups)
    val preserved = result.preserved.associateBy { it.normalizedTargetKey }
    // Records that the reconciler preserved replace their matching entries, and every other file
    // entry is kept as a copy.
    ModOwnershipStore.write(cache, manifest.copy(state = ModOwnershipState.DISABLED, files = manifest.files.map { preserved[it.normalizedTargetKey] ?: it.copy() }))
    dao.updateInstallEnabled(install.installId, false, "DISABLED")
    return result.skippedPaths
}

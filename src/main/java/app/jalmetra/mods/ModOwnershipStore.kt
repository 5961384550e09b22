package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
enum class ModOwnershipState {
    ACTIVE,
    DISABLED,
}

/**
 * A game file that an install placed: where, from which extracted file, how, and the hash of what
 * it put there ("" for a link), so that removal takes only what is still the mod's own.
 */
@Serializable
data class ModOwnedFile(
    val normalizedTargetKey: String,
    val targetPath: String,
    val sourceRelativePath: String,
    val mode: String,
    val disposition: ModOwnedFileDisposition,
    val installedHash: String = "",
    val active: Boolean = true,
)

/** The record of what one deployment of an install placed in the game's folders. */
@Serializable
data class ModOwnershipManifest(
    val installId: String,
    val appId: String,
    val state: ModOwnershipState,
    val files: List<ModOwnedFile>,
    val profileId: String = "",
    val priority: Int = 0,
    val createdDirectories: List<String> = emptyList(),
    val planProducerId: String = PRODUCER_ID,
    val planProducerVersion: Int = PRODUCER_VERSION,
    val reviewedPlan: ModInstallPlan? = null,
    val updatedAt: Long = 0,
) {
    companion object {
        const val PRODUCER_ID = "jalmetra.materializer"
        const val PRODUCER_VERSION = 1
    }
}

/** The reviewed plan the manifest was deployed with, when it kept one. */
fun ModOwnershipManifest.reviewedPlanOrNull(): ModInstallPlan? = reviewedPlan

/** Ownership records under `<cacheRoot>/ownership`, one current and one previous per install. */
object ModOwnershipStore {
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun file(cacheRoot: File, installId: String, previous: Boolean = false) =
        File(cacheRoot, "ownership/$installId${if (previous) ".previous" else ""}.json")

    fun read(cacheRoot: File, installId: String): ModOwnershipManifest? = readFile(file(cacheRoot, installId))

    fun readPrevious(cacheRoot: File, installId: String): ModOwnershipManifest? = readFile(file(cacheRoot, installId, previous = true))

    /** The files that the deployed (ACTIVE) ones of [installs] placed. */
    fun deployedFiles(cacheRoot: File, installs: List<ModInstall>): List<ModOwnedFile> =
        installs.mapNotNull { read(cacheRoot, it.installId)?.takeIf { m -> m.state == ModOwnershipState.ACTIVE } }
            .flatMap { m -> m.files.filter { it.active } }

    private fun readFile(file: File): ModOwnershipManifest? =
        runCatching { json.decodeFromString(ModOwnershipManifest.serializer(), file.readText()) }.getOrNull()

    /**
     * Makes [manifest] the current record; the one it replaces becomes the previous record. The
     * folders an earlier deployment created stay listed, since they may still be there.
     */
    fun write(cacheRoot: File, manifest: ModOwnershipManifest) {
        val target = file(cacheRoot, manifest.installId)
        target.parentFile?.mkdirs()
        val current = readFile(target)
        val merged = manifest.copy(
            createdDirectories = (manifest.createdDirectories + current?.createdDirectories.orEmpty()).distinct(),
            updatedAt = System.currentTimeMillis(),
        )
        if (current != null) target.copyTo(file(cacheRoot, manifest.installId, previous = true), overwrite = true)
        val prepared = File(target.parentFile, "${target.name}.tmp")
        prepared.writeText(json.encodeToString(ModOwnershipManifest.serializer(), merged))
        replaceWithPreparedFile(prepared, target)
    }

    fun delete(cacheRoot: File, installId: String) {
        file(cacheRoot, installId).delete()
        file(cacheRoot, installId, previous = true).delete()
    }

    /** The record of an applied [plan]; overwritten targets are those with a backup in [manifests]. */
    fun create(
        appId: String,
        plan: ModMaterializationPlan,
        manifests: List<ModOverwriteManifest>,
        profileId: String,
        priority: Int,
        preservedFiles: List<ModOwnedFile> = emptyList(),
    ): ModOwnershipManifest {
        val backedUp = manifests.filter { it.backupPath.isNotBlank() }.mapTo(HashSet()) { WindowsPathIdentity.absoluteKey(File(it.targetPath)) }
        val files = plan.files.map { file ->
            ModOwnedFile(
                normalizedTargetKey = file.normalizedTargetKey,
                targetPath = file.target.absolutePath,
                sourceRelativePath = file.sourceRelativePath,
                mode = file.mode.name,
                disposition = if (file.normalizedTargetKey in backedUp) ModOwnedFileDisposition.OVERWROTE else ModOwnedFileDisposition.CREATED,
                installedHash = if (file.mode != ModPlacementMode.SYMLINK && file.target.isFile) ModMaterializer.sha256(file.target) else "",
            )
        }
        val planned = files.mapTo(HashSet()) { it.normalizedTargetKey }
        return ModOwnershipManifest(
            installId = plan.installId,
            appId = appId,
            state = ModOwnershipState.ACTIVE,
            files = files + preservedFiles.filterNot { it.normalizedTargetKey in planned },
            profileId = profileId,
            priority = priority,
            createdDirectories = plan.files.flatMap { it.createdDirectories }.distinct(),
            reviewedPlan = plan.reviewedPlan,
        )
    }
}

/** What a removal did; files that were changed since they were placed are [preserved]. */
data class ModOwnershipCleanupResult(
    val removed: Int,
    val restored: Int,
    val preserved: List<ModOwnedFile>,
) {
    val skippedPaths: List<String> get() = preserved.map { it.targetPath }
}

/** Takes an install's placed files out of the game's folders again. */
object ModOwnershipReconciler {
    /** Removes the owned files whose keys are in [targets], restoring their originals. */
    fun removeOwnedFiles(manifest: ModOwnershipManifest, overwrites: List<ModOverwriteManifest>, targets: Set<String>) =
        remove(manifest, overwrites, restoreBackups = true) { it.normalizedTargetKey in targets }

    /** Removes every active owned file; originals come back from their backups when [restoreBackups]. */
    fun removeOwnedFiles(manifest: ModOwnershipManifest, overwrites: List<ModOverwriteManifest>, restoreBackups: Boolean) =
        remove(manifest, overwrites, restoreBackups) { true }

    private fun remove(
        manifest: ModOwnershipManifest,
        overwrites: List<ModOverwriteManifest>,
        restoreBackups: Boolean,
        selected: (ModOwnedFile) -> Boolean,
    ): ModOwnershipCleanupResult {
        var removed = 0
        var restored = 0
        val preserved = mutableListOf<ModOwnedFile>()
        val backups = overwrites.filter { it.backupPath.isNotBlank() && File(it.backupPath).isFile }
            .associateBy { WindowsPathIdentity.absoluteKey(File(it.targetPath)) }
        for (owned in manifest.files.filter { it.active && selected(it) }) {
            val target = File(owned.targetPath)
            val link = Files.isSymbolicLink(target.toPath())
            val stillOurs = when {
                owned.mode == ModPlacementMode.SYMLINK.name -> link || !target.exists()
                link -> false
                else -> !target.exists() || (target.isFile && ModMaterializer.sha256(target) == owned.installedHash)
            }
            if (!stillOurs) {
                preserved += owned.copy(active = false, disposition = ModOwnedFileDisposition.STALE_PRESERVED)
                continue
            }
            if (link || target.exists()) {
                Files.delete(target.toPath())
                removed++
            }
            val backup = backups[owned.normalizedTargetKey]
            if (restoreBackups && backup != null) {
                target.parentFile?.mkdirs()
                File(backup.backupPath).copyTo(target, overwrite = true)
                restored++
            }
        }
        // Folders the deployment created go again once nothing is left in them.
        manifest.createdDirectories.sortedByDescending { it.length }.forEach { ModMaterializer.deleteEmptyDirs(File(it), null) }
        return ModOwnershipCleanupResult(removed, restored, preserved)
    }
}

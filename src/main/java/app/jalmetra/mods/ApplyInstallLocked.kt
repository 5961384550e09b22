/*
 * Deploys one mod install's placement plan into the game directory, records each stage in a
 * deployment journal, and then either commits the result or rolls it back. The plan comes from the
 * recipes plus a reviewed plan, which is the caller's own or else the one stored in the install's
 * ownership record. Verification runs only after an error-free apply. Any apply or verification
 * error restores backups, removes newly placed files and returns early. Otherwise, files the
 * install owned before but no longer plans are cleaned up, ownership is rewritten and status
 * becomes APPLIED.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModOverwriteManifest
import java.io.File

internal suspend fun applyInstallLocked(
    context: Context,
    install: ModInstall,
    reviewedPlan: ModInstallPlan?,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    checkpointHook: (ModDeploymentCheckpoint) -> Unit,
    allowOverwrite: Boolean,
    profileId: String,
    priority: Int,
    saveLastPlacement: Boolean,
    preserveStatusOnError: Boolean,
): ModPlacementResult {
    val dao = NexusModManager.dao(context)
    val existingManifests = dao.getOverwriteManifests(install.installId)
    // Backup paths recorded before this run, so that rollback deletes only backups created by this
    // apply and keeps older ones.
    val existingBackupPaths = existingManifests.mapNotNull { it.backupPath.takeIf(String::isNotBlank) }.toSet()
    val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
    val ownership = ModOwnershipStore.read(cacheRoot, install.installId)
    // The files that deployed installs (this one too) placed, by key and hash: no originals to back up.
    val deployedFiles = ModOwnershipStore.deployedFiles(cacheRoot, dao.getInstallsForApp(install.appId))
        .mapTo(HashSet()) { it.normalizedTargetKey to it.installedHash }
    val plan = ModMaterializer.materializationPlan(
        install = install,
        recipes = recipes,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        reviewedPlan = reviewedPlan ?: ownership?.reviewedPlanOrNull(),
    )
    var journal = ModDeploymentJournalStore.begin(
        cacheRoot = cacheRoot,
        installId = install.installId,
        appId = install.appId,
        plan = plan,
    )
    // The journal store returns an updated journal, so the local var is reassigned before the hook
    // sees each checkpoint.
    fun advanceJournal(
        checkpoint: ModDeploymentCheckpoint,
        message: String = "",
    ) {
        journal = ModDeploymentJournalStore.checkpoint(cacheRoot, journal, checkpoint, message)
        checkpointHook(checkpoint)
    }
    // PLANNED goes to the hook only and is never written to the journal.
    checkpointHook(ModDeploymentCheckpoint.PLANNED)
    advanceJournal(ModDeploymentCheckpoint.PREPARING)
    advanceJournal(ModDeploymentCheckpoint.APPLYING)
    var result = ModMaterializer.apply(
        install = install,
        plan = plan,
        backupRoot = NexusModManager.backupRoot(context, install.appId),
        allowOverwrite = allowOverwrite,
        deployedFiles = deployedFiles,
    )
    if (result.errors.isEmpty()) advanceJournal(ModDeploymentCheckpoint.VERIFYING)
    // Verification is skipped once apply has errors, so a failed apply never gets checked against
    // the plan.
    val verification = if (result.errors.isEmpty()) {
        ModDeploymentVerifier.verify(plan)
    } else {
        app.jalmetra.mods.ModDeploymentVerification(emptyList())
    }
    if (!verification.successful) {
        // Issues join the error map keyed by target path, and a verification issue replaces any
        // apply error on the same path.
        result = result.copy(
            errors = result.errors +
                verification.issues.associate { issue ->
                    issue.targetPath to "${issue.type}: ${issue.detail}"
                },
        )
    }

    if (result.errors.isEmpty()) {
        if (result.manifests.isNotEmpty()) {
            // An empty manifest list leaves the stored manifests untouched.
            dao.replaceOverwriteManifestsForTargets(install.installId, result.manifests)
        }
    } else {
        if (!preserveStatusOnError && install.status != "ERROR") {
            dao.updateInstallStatus(install.installId, "ERROR")
        }
        // Restore backed-up targets first, then remove files placed by this plan.
        advanceJournal(ModDeploymentCheckpoint.ROLLING_BACK, "Apply or verification failed")
        // Returns the targets whose backups could not be put back.
        val unrestoredBackupTargets = ModMaterializer.restoreBackups(result.manifests)
        val backupTargets = result.manifests
            .filter { it.backupPath.isNotBlank() }
            .map(ModOverwriteManifest::targetPath)
            .toSet()
        val restoredBackupTargets = backupTargets - unrestoredBackupTargets
        // Restored targets are passed in so that they are kept, and the targets this still could
        // not undo come back.
        val newTargetsLeftInPlace = ModMaterializer.rollbackAppliedPlan(restoredBackupTargets, plan)
        val ownedRestoredBackupPaths = result.manifests
            .filter { it.targetPath in restoredBackupTargets }
            .mapNotNull { it.backupPath.takeIf(String::isNotBlank) }
            .filterNot(existingBackupPaths::contains)
            .distinct()
        ownedRestoredBackupPaths.forEach { NexusModManager.deleteFileBytes(File(it)) }
        // For example, 1 unrestored backup and 2 files left in place give 3 targets, which means
        // RECOVERY_REQUIRED and "3 changed file(s)".
        val unresolvedTargets = (unrestoredBackupTargets + newTargetsLeftInPlace).distinct()
        if (unresolvedTargets.isEmpty()) {
            advanceJournal(ModDeploymentCheckpoint.ROLLED_BACK)
        } else {
            advanceJournal(
                ModDeploymentCheckpoint.RECOVERY_REQUIRED,
                "${unresolvedTargets.size} changed file(s) were preserved",
            )
            result = result.copy(
                errors = result.errors +
                    ("Rollback" to "${unresolvedTargets.size} changed file(s) left in place after failed apply"),
            )
        }
        // A failed apply returns here, so ownership, manifests and the APPLIED status are never
        // written.
        return result
    }

    val plannedTargets = plan.files.mapTo(LinkedHashSet(), ModPlannedFile::normalizedTargetKey)
    // Active files owned by the previous deployment that the new plan no longer places.
    val removedTargets = ownership?.files.orEmpty()
        .filter { it.active && it.normalizedTargetKey !in plannedTargets }
        .mapTo(LinkedHashSet(), ModOwnedFile::normalizedTargetKey)
    // There is nothing to clean up when no ownership record exists or every owned file is still
    // planned.
    val removal = if (ownership == null || removedTargets.isEmpty()) {
        app.jalmetra.mods.ModOwnershipCleanupResult(0, 0, emptyList())
    } else {
        ModOwnershipReconciler.removeOwnedFiles(ownership, existingManifests, removedTargets)
    }
    val preservedTargets = removal.preserved.mapTo(LinkedHashSet(), ModOwnedFile::normalizedTargetKey)
    // Only targets that were actually removed lose their manifests, and preserved files keep
    // theirs.
    val removedManifestTargets = removedTargets - preservedTargets
    if (removedManifestTargets.isNotEmpty()) {
        // Manifest paths are keyed with WindowsPathIdentity.absoluteKey to match the normalized
        // target keys.
        val staleOwnerTargets = existingManifests
            .filter { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in removedManifestTargets }
            .map(ModOverwriteManifest::targetPath)
        if (staleOwnerTargets.isNotEmpty()) {
            dao.deleteOverwriteManifestsForTargets(install.installId, staleOwnerTargets)
        }
    }
    // The ownership record combines old and new manifests and carries preserved files forward.
    ModOwnershipStore.write(
        cacheRoot,
        ModOwnershipStore.create(
            appId = install.appId,
            plan = plan,
            manifests = existingManifests + result.manifests,
            profileId = profileId,
            priority = priority,
            preservedFiles = removal.preserved,
        ),
    )
    if (install.status != "APPLIED") {
        dao.updateInstallStatus(install.installId, "APPLIED")
    }
    if (saveLastPlacement) NexusModManager.saveLastPlacementForApp(install.appId, recipes)
    // COMMITTED is journaled only after ownership, status and the optional last placement are
    // saved.
    advanceJournal(ModDeploymentCheckpoint.COMMITTED)
    return result.copy(skippedPaths = removal.skippedPaths)
}

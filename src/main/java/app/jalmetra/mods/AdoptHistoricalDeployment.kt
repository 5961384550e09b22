/*
 * Records ownership for a mod that was applied before file tracking existed, running on the IO
 * dispatcher. It first rejects installs that are not APPLIED or already have an ownership record.
 * It then builds a materialization plan from the recipes and roots, and checks the files against
 * it with ModDeploymentVerifier. Only a complete plan that passes verification becomes a manifest,
 * which is written under the game's cache directory.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun adoptHistoricalDeployment(
    context: Context,
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    profileId: String,
    priority: Int,
): ModPlacementResult = withContext(Dispatchers.IO) {
    // The per-app cache root is both where the ownership record is looked up and where the new
    // manifest is written.
    val gameDir = NexusModManager.cacheRoot(context, install.appId)
    // Only an applied mod without an ownership record can be adopted
    if (
        install.status != "APPLIED" ||
        ModOwnershipStore.read(gameDir, install.installId) != null
    ) {
        return@withContext ModPlacementResult(
            created = 0,
            skipped = 0,
            backupCount = 0,
            errors = mapOf(
                install.modName to
                    "File tracking setup is only available for an older applied mod that is not tracked yet",
            ),
            manifests = emptyList(),
        )
    }

    val materializationPlan = ModMaterializer.materializationPlan(
        install = install,
        recipes = recipes,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
    )
    val verificationResult = ModDeploymentVerifier.verify(materializationPlan)
    // Both checks must pass; an incomplete plan fails even if verification succeeded.
    if (!materializationPlan.isComplete || !verificationResult.successful) {
        return@withContext ModPlacementResult(
            created = 0,
            skipped = 0,
            backupCount = 0,
            errors = materializationPlan.errors +
                verificationResult.issues.associate { it.targetPath to "${it.type}: ${it.detail}" },
            manifests = emptyList(),
        )
    }

    // Overwrite manifests stored for this install are folded into the ownership record.
    val manifest = ModOwnershipStore.create(
        appId = install.appId,
        plan = materializationPlan,
        manifests = NexusModManager.dao(context).getOverwriteManifests(install.installId),
        profileId = profileId,
        priority = priority,
    )
    // After this write, a repeat call finds the record and takes the early error return.
    ModOwnershipStore.write(gameDir, manifest)

    // No files are copied or overwritten here, so only created is non-zero, counting the files now
    // recorded.
    return@withContext ModPlacementResult(
        created = materializationPlan.files.size,
        skipped = 0,
        backupCount = 0,
        errors = emptyMap(),
        manifests = emptyList(),
    )
}

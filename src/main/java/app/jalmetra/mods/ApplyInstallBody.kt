/*
 * Applies a mod install by passing every argument unchanged to NexusModManager.applyInstallLocked
 * and returning its result.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

/**
 * Null gameRootDir or winePrefix are passed through as is, so any check for them happens in
 * applyInstallLocked.
 */
internal suspend fun applyInstallBody(
    context: Context,
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File?,
    winePrefix: String?,
    allowOverwrite: Boolean,
    saveLastPlacement: Boolean,
    preserveStatusOnError: Boolean,
    profileId: String,
    priority: Int,
    reviewedPlan: ModInstallPlan?,
    checkpointHook: ((String?) -> Unit)?,
): ModPlacementResult = NexusModManager.applyInstallLocked(
    context,
    install,
    recipes,
    gameRootDir,
    winePrefix,
    allowOverwrite,
    saveLastPlacement,
    preserveStatusOnError,
    profileId,
    priority,
    reviewedPlan,
    checkpointHook,
)

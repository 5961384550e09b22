/*
 * Disables one install by passing the same arguments straight to
 * NexusModManager.disableInstallLocked and returning its skipped list unchanged.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

import java.io.File

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun disableInstall(
    context: Context,
    install: ModInstall,
    restoreBackups: Boolean,
    gameRootDir: File?,
    winePrefix: String,
): List<String> = NexusModManager.disableInstallLocked(context, install, restoreBackups, gameRootDir, winePrefix)

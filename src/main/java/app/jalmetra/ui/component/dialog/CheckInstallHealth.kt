/*
 * Checks mod install health for a library item by passing its app id, game root and Wine prefix to
 * NexusModManager.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.NexusModManager
import java.io.File

internal suspend fun checkInstallHealth(
    context: Context,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String?,
) = NexusModManager.checkInstallHealthForApp(context, libraryItem.appId, gameRootDir, winePrefix)

package app.jalmetra.ui.screen.support

import android.content.Context

import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.store.StoreGames
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.Container
import com.caltania.container.ContainerManager

import java.io.File

/**
 * Where a game's files lie on the device: its install folder and the Wine user's home in its
 * container's prefix.
 */
object SupportGameFiles {
    /**
     * The game's install folder: the one its store's library records, else the host folder that
     * its container maps as drive A:. Null when neither is an existing folder.
     */
    fun installRoot(context: Context, appId: String): File? {
        // An id without a numeric store id has no library record, but may still have a container.
        val recorded = runCatching {
            val gameId = ContainerUtils.extractGameIdFromContainerId(appId)
            when (ContainerUtils.extractGameSourceFromContainerId(appId)) {
                // "" is Steam's default folder, which only the container's drive A: gives here.
                GameSource.STEAM -> SteamService.getInstalledApp(gameId)?.customInstallPath
                GameSource.GOG -> GOGService.getGOGGameOf(gameId.toString())?.installPath
                GameSource.EPIC -> EpicService.getEpicGameOf(gameId)?.installPath
                GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(gameId)?.installPath
                GameSource.CUSTOM_GAME -> null
                else -> StoreGames.game(gameId)?.installPath
            }
        }.getOrNull()
        recorded?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isDirectory }?.let { return it }
        val container = ContainerManager(context).getContainerById(appId) ?: return null
        return driveA(container)?.takeIf { it.isDirectory }
    }

    /**
     * The Wine user's home in [winePrefix] (`drive_c/users/<name>`): Wine's shared "Public"
     * folder is not one; of several users, the first by name. Null when the prefix has no user
     * yet.
     */
    fun wineUserHome(winePrefix: File): File? =
        File(winePrefix, "drive_c/users").listFiles { f -> f.isDirectory && !f.name.equals("Public", true) }
            ?.minByOrNull { it.name }

    private fun driveA(container: Container): File? =
        Container.drivesIterator(container.getDrives())
            .firstOrNull { it[0].equals("A", ignoreCase = true) }
            ?.let { File(it[1]) }
}

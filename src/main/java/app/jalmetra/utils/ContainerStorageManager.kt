package app.jalmetra.utils

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import com.caltania.container.ContainerManager
import java.io.File
import java.nio.file.Files

/**
 * The Wine containers' use of storage, for the settings screen: each container can move to the
 * app's external storage (its folder under the app's files is then a link to it) and back, have
 * its temporary files reclaimed, its game uninstalled, or be removed. Every call works on disk:
 * run it off the main thread.
 */
object ContainerStorageManager {
    /** One container: its game's name, its size, where it lies, and what can be done to it. */
    data class Entry(
        val containerId: String,
        val name: String,
        val sizeBytes: Long,
        val reclaimableBytes: Long,
        val onExternal: Boolean,
        val canMoveToExternal: Boolean,
        val canUninstallGame: Boolean,
    )

    /** Every container, in the order of their ids. */
    fun entries(context: Context): List<Entry> = ContainerManager(context).getContainers().map { container ->
        val dir = container.getRootDir()
        val onExternal = Files.isSymbolicLink(dir.toPath())
        Entry(
            containerId = container.getId(),
            name = ContainerUtils.resolveGameName(container.getId()),
            sizeBytes = sizeOf(dir.canonicalFile),
            reclaimableBytes = tempDirs(dir).sumOf(::sizeOf),
            onExternal = onExternal,
            canMoveToExternal = !onExternal && externalRoot(context) != null,
            canUninstallGame = installedSteamApp(container.getId()) != null,
        )
    }

    /** Moves the container to the external storage and leaves a link in its place. */
    fun moveToExternal(context: Context, entry: Entry): Boolean {
        val dir = internalDir(context, entry)
        val target = File(externalRoot(context) ?: return false, entry.containerId)
        if (Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory) return false
        if (!dir.copyRecursively(target, overwrite = true)) return false
        dir.deleteRecursively()
        Files.createSymbolicLink(dir.toPath(), target.toPath())
        return true
    }

    /** Brings a moved container back into the app's files. */
    fun moveToInternal(context: Context, entry: Entry): Boolean {
        val link = internalDir(context, entry)
        if (!Files.isSymbolicLink(link.toPath())) return false
        val source = link.canonicalFile
        Files.delete(link.toPath())
        var copied = false
        try {
            copied = source.copyRecursively(link, overwrite = true)
        } finally {
            if (!copied) {
                link.deleteRecursively()
                Files.createSymbolicLink(link.toPath(), source.toPath())
            }
        }
        if (!copied) return false
        source.deleteRecursively()
        return true
    }

    /** Empties the Wine prefix's temporary folders; the bytes freed. */
    fun reclaim(context: Context, entry: Entry): Long = tempDirs(internalDir(context, entry)).sumOf { dir ->
        val size = sizeOf(dir)
        dir.listFiles()?.forEach { it.deleteRecursively() }
        size - sizeOf(dir)
    }

    /** Uninstalls the container's game through its store; false when it has none installed. */
    suspend fun uninstallGame(context: Context, entry: Entry): Boolean {
        val appId = installedSteamApp(entry.containerId) ?: return false
        return SteamService.uninstallApp(appId)
    }

    /** Deletes the container, and its moved folder on the external storage. */
    fun removeContainer(context: Context, entry: Entry): Boolean {
        val dir = internalDir(context, entry)
        if (Files.isSymbolicLink(dir.toPath())) dir.canonicalFile.deleteRecursively()
        return ContainerManager(context).getContainerById(entry.containerId)?.let { ContainerManager(context).removeContainer(it) }
            ?: !dir.exists()
    }

    /** Whether [path], a folder of a [source] game, lies outside the app's own data folder. */
    @Suppress("UNUSED_PARAMETER")
    fun isOnExternalStorage(context: Context, source: GameSource, path: String): Boolean =
        !File(path).absoluteFile.normalize().startsWith(context.dataDir.absoluteFile.normalize())

    private fun internalDir(context: Context, entry: Entry) = File(File(context.filesDir, "containers"), entry.containerId)

    private fun externalRoot(context: Context): File? = context.getExternalFilesDir(null)?.let { File(it, "containers") }

    // A Steam game's app id when the container's game is installed.
    private fun installedSteamApp(containerId: String): Int? =
        runCatching { ContainerUtils.extractGameIdFromContainerId(containerId) }.getOrNull()
            ?.takeIf { GameSource.STEAM.matches(containerId) && SteamService.getInstalledApp(it)?.isDownloaded == true }

    // Wine's temporary folders: the system one and each user's.
    private fun tempDirs(dir: File): List<File> {
        val driveC = File(dir, ".wine/drive_c")
        val users = File(driveC, "users").listFiles()?.map { File(it, "AppData/Local/Temp") }.orEmpty()
        return (listOf(File(driveC, "windows/temp")) + users).filter { it.isDirectory }
    }

    private fun sizeOf(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

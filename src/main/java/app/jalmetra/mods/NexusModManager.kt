package app.jalmetra.mods

import android.content.Context
import app.jalmetra.PluviaApp_HiltComponents
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.db.dao.ModDao
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The mods of each game: where their archives, extracted files and backups live, and the
 * deploy, disable, delete, repair, health, storage and cleanup work on them.
 */
object NexusModManager {
    /** Import statuses of installs whose archive or staged files are still wanted. */
    val resumableImportStatuses: Collection<String> = setOf("IMPORTING", "DOWNLOADING", "QUEUED", "PAUSED")

    private val lastPlacementByApp = ConcurrentHashMap<String, List<ModPlacementRecipe>>()

    fun dao(context: Context): ModDao =
        ((context.applicationContext as GeneratedComponentManager<*>).generatedComponent() as PluviaApp_HiltComponents.SingletonC).modDao()

    /** A game's mod cache: `archives/`, `extracted/`, ownership records and journals. */
    fun cacheRoot(context: Context, appId: String): File = File(context.filesDir, "mods/${LocalModImporter.safeFileName(appId)}")

    /** Where the originals that a game's mods replaced are kept. */
    fun backupRoot(context: Context, appId: String): File = File(context.filesDir, "mod-backups/${LocalModImporter.safeFileName(appId)}")

    fun partialFileFor(archive: File): File = File(archive.parentFile, "${archive.name}.part")

    fun deleteFileBytes(file: File): Long {
        val length = if (file.isFile) file.length() else 0L
        return if (file.delete()) length else 0L
    }

    fun deleteDirectoryBytes(dir: File): Long {
        val size = directorySize(dir)
        return if (dir.deleteRecursively()) size else 0L
    }

    fun directorySize(file: File): Long =
        if (file.isFile) file.length() else file.walkTopDown().filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }.sumOf { it.length() }

    /** The install id of an import's staging (`.tmp`) or replaced (`.previous`) folder, else null. */
    fun transientExtractedImportId(file: File): String? =
        listOf(".tmp", ".previous").firstOrNull { file.name.endsWith(it) }?.let { file.name.removeSuffix(it) }

    /** Installs whose extracted or staged files must stay: imports still running or resumable. */
    fun protectedExtractedImportIds(context: Context, installs: List<ModInstall>): Set<String> =
        installs.filter { it.status in resumableImportStatuses }.map { it.installId }.toSet() +
            ModDownloadRegistry.observeDownloads().value.keys

    /** The candidates that are files inside [backupRoot]. */
    fun safeBackupPaths(backupRoot: File, candidates: List<String>): Collection<String> =
        candidates.mapNotNull { safeBackupPathOrNull(backupRoot, it) }.distinct()

    fun safeBackupPathOrNull(backupRoot: File, path: String): String? {
        if (path.isBlank()) return null
        val root = backupRoot.canonicalFile
        val file = File(path).canonicalFile
        return file.path.takeIf { file.isFile && it.startsWith(root.path + File.separator) }
    }

    fun deleteEmptyDirectories(root: File) {
        root.walkBottomUp().filter { it != root && it.isDirectory && it.list()?.isEmpty() == true }.forEach { it.delete() }
    }

    /** Room for an archive and its unpacked files, about twice the archive again. */
    fun estimateImportScratchBytes(files: List<File>): Long = estimateImportScratchBytes(files.sumOf { it.length() })

    fun estimateImportScratchBytes(archiveBytes: Long): Long = archiveBytes * 3

    /** Imports one after another need room for the largest at a time. */
    fun estimateSequentialImportScratchBytes(files: List<File>): Long = estimateImportScratchBytes(files.maxOfOrNull { it.length() } ?: 0L)

    fun saveLastPlacementForApp(appId: String, recipes: List<ModPlacementRecipe>) {
        lastPlacementByApp[appId] = recipes
    }

    /** The recipes of the game's last applied placement in this session, a template for the next. */
    fun lastPlacementForApp(appId: String): List<ModPlacementRecipe> = lastPlacementByApp[appId].orEmpty()

    /**
     * The install a re-import replaces, when it had finished importing before; a failed re-import
     * puts it back. An import that never finished has nothing to keep.
     */
    fun restorePreviousLocalInstall(context: Context, existing: ModInstall?, failureMessage: String): ModInstall? =
        existing?.takeIf { it.status !in resumableImportStatuses && it.status != "ERROR" && it.status != "CANCELED" && File(it.extractedPath).isDirectory }

    /** A local import whose copy finished, so a retry can continue without picking the files again. */
    fun hasCompletePendingLocalContent(context: Context, install: ModInstall): Boolean {
        val staging = File(install.extractedPath + ".tmp")
        val partial = install.archivePath.takeIf { it.isNotBlank() }?.let { partialFileFor(File(it)) }
        return NexusImportState.hasCompletedDownload(install, partial?.length() ?: 0L) ||
            (staging.isDirectory && NexusImportState.hasCompletedDownload(install, directorySize(staging)))
    }

    suspend fun applyInstallLocked(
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
    ): ModPlacementResult = withContext(Dispatchers.IO) {
        app.jalmetra.mods.applyInstallLocked(
            context, install, reviewedPlan, recipes, gameRootDir ?: File(""), winePrefix.orEmpty(),
            { checkpointHook?.invoke(it.name) }, allowOverwrite, profileId, priority, saveLastPlacement, preserveStatusOnError,
        )
    }

    /** Deploys [install] with [recipes] (or [reviewedPlan]); the caller holds the game's lock. */
    suspend fun applyInstall(
        context: Context,
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File?,
        winePrefix: String?,
        allowOverwrite: Boolean,
        profileId: String,
        priority: Int,
        reviewedPlan: ModInstallPlan?,
    ): ModPlacementResult = applyInstallBody(
        context, install, recipes, gameRootDir, winePrefix, allowOverwrite, saveLastPlacement = true,
        preserveStatusOnError = false, profileId = profileId, priority = priority, reviewedPlan = reviewedPlan, checkpointHook = null,
    )

    suspend fun disableInstallLocked(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File?, winePrefix: String): List<String> =
        withContext(Dispatchers.IO) { app.jalmetra.mods.disableInstallLocked(context, install, restoreBackups) }

    /** Takes the install's files out of the game; the caller holds the game's lock. */
    suspend fun disableInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File?, winePrefix: String): List<String> =
        app.jalmetra.mods.disableInstall(context, install, restoreBackups, gameRootDir, winePrefix)

    /** Disables and then deletes the install with all its files, under the game's lock. */
    suspend fun deleteInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File?, winePrefix: String): List<String> =
        ModDeploymentCoordinator.withGameLock(install.appId) { deleteInstallBody(context, install, restoreBackups, gameRootDir, winePrefix) }

    internal suspend fun archiveEntries(install: ModInstall): List<ModArchiveEntry> = app.jalmetra.mods.archiveEntries(install)

    /** Whether a placed file of the install's plan is gone from the game. */
    fun hasMissingAppliedTargets(install: ModInstall, recipes: List<ModPlacementRecipe>, gameRootDir: File, winePrefix: String?, reviewedPlan: ModInstallPlan?): Boolean =
        ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix, false, reviewedPlan).files
            .any { !it.target.exists() && !Files.isSymbolicLink(it.target.toPath()) }

    suspend fun repairMissingAppliedTargets(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        gamePrefixPath: String?,
        reviewedPlan: ModInstallPlan?,
    ): ModPlacementResult = withContext(Dispatchers.IO) {
        val plan = reviewedPlan ?: ModMaterializer.materializationPlan(install, recipes, gameRootDir, gamePrefixPath).reviewedPlan
        app.jalmetra.mods.repairMissingAppliedTargets(install, recipes, gameRootDir, gamePrefixPath, plan)
            ?: ModPlacementResult(0, 0, 0, mapOf(install.modName to "Nothing to repair"), emptyList())
    }

    suspend fun reconcilePendingDeploymentsForApp(context: Context, appId: String): List<ModDeploymentJournal> =
        app.jalmetra.mods.reconcilePendingDeploymentsForApp(context, appId)

    suspend fun cleanupOrphanedFilesForApp(context: Context, appId: String): ModCleanupResult =
        withContext(Dispatchers.IO) { cleanupOrphanedFiles(context, appId) }

    suspend fun scanStorageForApp(context: Context, appId: String): ModStorageBreakdown =
        withContext(Dispatchers.IO) { app.jalmetra.mods.scanStorageForApp(context, appId) }

    suspend fun checkInstallHealthForApp(context: Context, appId: String, gameRootDir: File, winePrefix: String?): ModHealthReport =
        withContext(Dispatchers.IO) { ModHealthChecker.check(context, appId, gameRootDir, winePrefix) }
}

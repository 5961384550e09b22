package app.jalmetra.mods

import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/** The steps of one deployment, in the order they are reached. */
@Serializable
enum class ModDeploymentCheckpoint {
    PLANNED,
    PREPARING,
    APPLYING,
    VERIFYING,
    ROLLING_BACK,
    ROLLED_BACK,
    RECOVERY_REQUIRED,
    COMMITTED,
}

/** Where one deployment of an install got to; a journal that stops before an end was interrupted. */
@Serializable
data class ModDeploymentJournal(
    val installId: String,
    val appId: String,
    val planDigest: String,
    val checkpoint: ModDeploymentCheckpoint,
    val message: String = "",
    val updatedAt: Long = 0,
)

/** Deployment journals under `<cacheRoot>/journal`, one per install. */
object ModDeploymentJournalStore {
    private val ENDED = setOf(ModDeploymentCheckpoint.COMMITTED, ModDeploymentCheckpoint.ROLLED_BACK)

    private fun file(cacheRoot: File, installId: String) = File(cacheRoot, "journal/$installId.json")

    fun begin(cacheRoot: File, installId: String, appId: String, plan: ModMaterializationPlan): ModDeploymentJournal =
        write(cacheRoot, ModDeploymentJournal(installId, appId, plan.digest, ModDeploymentCheckpoint.PLANNED))

    fun checkpoint(cacheRoot: File, journal: ModDeploymentJournal, checkpoint: ModDeploymentCheckpoint, message: String): ModDeploymentJournal =
        write(cacheRoot, journal.copy(checkpoint = checkpoint, message = message))

    fun delete(cacheRoot: File, installId: String) {
        file(cacheRoot, installId).delete()
    }

    /**
     * Clears the journals of deployments that ended and marks those that stopped midway (and are
     * not running now) as needing recovery; returns the latter.
     */
    fun reconcile(cacheRoot: File): List<ModDeploymentJournal> =
        File(cacheRoot, "journal").listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { entry ->
            val journal = runCatching {
                ModOwnershipStore.json.decodeFromString(ModDeploymentJournal.serializer(), entry.readText())
            }.getOrNull() ?: return@mapNotNull null
            when {
                journal.checkpoint in ENDED -> { entry.delete(); null }
                ModDeploymentCoordinator.isBusy(journal.appId) -> null
                journal.checkpoint == ModDeploymentCheckpoint.RECOVERY_REQUIRED -> journal
                else -> checkpoint(cacheRoot, journal, ModDeploymentCheckpoint.RECOVERY_REQUIRED, "Interrupted at ${journal.checkpoint}")
            }
        }

    private fun write(cacheRoot: File, journal: ModDeploymentJournal): ModDeploymentJournal {
        val stamped = journal.copy(updatedAt = System.currentTimeMillis())
        val target = file(cacheRoot, journal.installId)
        target.parentFile?.mkdirs()
        target.writeText(ModOwnershipStore.json.encodeToString(ModDeploymentJournal.serializer(), stamped))
        return stamped
    }
}

/** One deployment at a time per game. */
object ModDeploymentCoordinator {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withGameLock(appId: String, block: suspend () -> T): T =
        locks.getOrPut(appId) { Mutex() }.withLock { block() }

    fun isBusy(appId: String): Boolean = locks[appId]?.isLocked == true
}

data class ModVerificationIssue(
    val targetPath: String,
    val type: ModVerificationIssueType,
    val detail: String,
)

data class ModDeploymentVerification(val issues: List<ModVerificationIssue>) {
    val successful: Boolean get() = issues.isEmpty()
}

/** Checks that deployed files are where, and what, their plan or record says. */
object ModDeploymentVerifier {
    fun verify(plan: ModMaterializationPlan): ModDeploymentVerification = ModDeploymentVerification(
        plan.files.mapNotNull { file ->
            val target = file.target
            val link = Files.isSymbolicLink(target.toPath())
            when {
                !link && !target.exists() -> ModVerificationIssue(target.path, ModVerificationIssueType.MISSING, "Not deployed")
                file.mode == ModPlacementMode.SYMLINK -> if (
                    !link || ModMaterializer.resolveSymlinkTarget(target)?.absoluteFile?.normalize() != file.source.absoluteFile.normalize()
                ) {
                    ModVerificationIssue(target.path, ModVerificationIssueType.MODIFIED, "Not a link to the mod's file")
                } else {
                    null
                }
                !target.isFile || ModMaterializer.sha256(target) != ModMaterializer.sha256(file.source) ->
                    ModVerificationIssue(target.path, ModVerificationIssueType.MODIFIED, "Differs from the mod's file")
                else -> null
            }
        },
    )

    /** The active files of [manifest] that are gone, or were changed since they were placed. */
    fun verifyPresence(manifest: ModOwnershipManifest): ModDeploymentVerification = ModDeploymentVerification(
        manifest.files.filter { it.active }.mapNotNull { owned ->
            val target = File(owned.targetPath)
            when {
                !target.exists() && !Files.isSymbolicLink(target.toPath()) ->
                    ModVerificationIssue(owned.targetPath, ModVerificationIssueType.MISSING, "Deployed file is missing")
                owned.installedHash.isNotEmpty() && target.isFile && ModMaterializer.sha256(target) != owned.installedHash ->
                    ModVerificationIssue(owned.targetPath, ModVerificationIssueType.MODIFIED, "Changed since it was deployed")
                else -> null
            }
        },
    )
}

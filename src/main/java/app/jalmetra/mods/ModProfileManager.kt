package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import java.io.File
import java.nio.file.Files
import java.util.UUID

/** The mod profiles of a game: the active one, and each install's state in a profile. */
object ModProfileManager {
    /** The game's active profile; the first one, or a new "Default", becomes active when none is. */
    suspend fun ensureActiveProfile(dao: ModDao, appId: String): ModProfile {
        val profiles = dao.getProfilesForApp(appId)
        profiles.firstOrNull { it.active }?.let { return it }
        val now = System.currentTimeMillis()
        val profile = profiles.firstOrNull()?.copy(active = true, updatedAt = now)
            ?: ModProfile(UUID.randomUUID().toString(), appId, "Default", active = true, createdAt = now, updatedAt = now)
        dao.upsertProfile(profile)
        return profile
    }

    /** Makes [profile] the game's only active profile. */
    suspend fun activate(dao: ModDao, profile: ModProfile): ModProfile {
        val now = System.currentTimeMillis()
        dao.getProfilesForApp(profile.appId).filter { it.active && it.profileId != profile.profileId }
            .forEach { dao.upsertProfile(it.copy(active = false, updatedAt = now)) }
        return profile.copy(active = true, updatedAt = now).also { dao.upsertProfile(it) }
    }

    /**
     * The profile's states of [installs], lowest priority first; an install new to the profile
     * joins it above the others, enabled as the install itself is.
     */
    suspend fun ensureStatesForInstalls(dao: ModDao, profile: ModProfile, installs: List<ModInstall>): List<ModProfileInstallState> {
        val existing = dao.getProfileInstallStates(profile.appId, profile.profileId).associateBy { it.installId }
        var next = (existing.values.maxOfOrNull { it.priority } ?: -1) + 1
        val now = System.currentTimeMillis()
        val added = installs.filter { it.installId !in existing }.sortedBy { it.createdAt }.map {
            ModProfileInstallState(profile.profileId, it.installId, it.appId, enabled = it.enabled, priority = next++, updatedAt = now)
        }
        if (added.isNotEmpty()) dao.upsertProfileInstallStates(added)
        val all = existing + added.associateBy { it.installId }
        return installs.mapNotNull { all[it.installId] }.sortedBy { it.priority }
    }
}

/** Finds the targets that more than one enabled install places, and which of them wins. */
object ModConflictAnalyzer {
    fun analyze(
        installs: List<ModInstall>,
        recipesByInstall: Map<String, List<ModPlacementRecipe>>,
        priorityByInstall: Map<String, Int>,
        gameRootDir: File,
        winePrefix: String,
        ownershipByInstall: Map<String, ModOwnershipManifest>,
    ): List<ModOverlayTarget> {
        val contributions = installs.flatMap { install ->
            val priority = priorityByInstall[install.installId] ?: 0
            val files = ownershipByInstall[install.installId]?.takeIf { it.state == ModOwnershipState.ACTIVE }?.files?.filter { it.active }
                ?: runCatching {
                    ModMaterializer.materializationPlan(install, recipesByInstall[install.installId].orEmpty(), gameRootDir, winePrefix).files.map {
                        ModOwnedFile(it.normalizedTargetKey, it.target.absolutePath, it.sourceRelativePath, it.mode.name, ModOwnedFileDisposition.CREATED)
                    }
                }.getOrDefault(emptyList())
            files.map { ModOverlayContribution(install.installId, priority, it) to File(install.extractedPath, it.sourceRelativePath) }
        }
        return contributions.groupBy { it.first.file.normalizedTargetKey }.values
            .filter { group -> group.map { it.first.installId }.distinct().size > 1 }
            .map { group ->
                val contributors = group.map { it.first }.sortedWith(compareBy<ModOverlayContribution> { it.priority }.thenBy { it.installId })
                val hashes = group.map { (_, source) -> if (source.isFile) ModMaterializer.sha256(source) else source.path }
                ModOverlayTarget(
                    normalizedTargetKey = group.first().first.file.normalizedTargetKey,
                    contributors = contributors,
                    winner = contributors.last(),
                    identicalContents = hashes.distinct().size == 1,
                    hasCaseCollision = contributors.map { it.file.targetPath }.distinct().size > 1,
                )
            }
    }
}

/** Whether the deployed mods must be taken down and deployed again for a new order. */
data class ModOverlayTransition(
    val requiresRebuild: Boolean,
    val safeToRebuild: Boolean,
    val currentVerification: ModDeploymentVerification,
)

object ModProfileOverlayPlanner {
    /**
     * A rebuild is needed when deployed installs share targets and the order or the set of
     * enabled installs changed; it is safe when nothing deployed was changed since.
     */
    fun transition(manifests: List<ModOwnershipManifest>, enabledPriorities: Map<String, Int>): ModOverlayTransition {
        val active = manifests.filter { it.state == ModOwnershipState.ACTIVE }
        val shared = active.flatMap { manifest -> manifest.files.filter { it.active }.map { it.normalizedTargetKey to manifest.installId } }
            .groupBy({ it.first }, { it.second }).values.any { it.distinct().size > 1 }
        val orderChanged = active.any { enabledPriorities[it.installId] != it.priority }
        // A shared file that holds what another deployed install put there (its copy, or its link's
        // file) was overwritten by that install, not changed by the user: the rebuild puts the
        // winner's file in place.
        val deployed = active.flatMap { manifest ->
            manifest.files.filter { it.active }.map { owned ->
                owned.normalizedTargetKey to owned.installedHash.ifEmpty {
                    File(owned.targetPath).takeIf { Files.isSymbolicLink(it.toPath()) && it.isFile }?.let(ModMaterializer::sha256).orEmpty()
                }
            }
        }.toSet()
        val verification = ModDeploymentVerification(
            active.flatMap { ModDeploymentVerifier.verifyPresence(it).issues }.filterNot { issue ->
                val target = File(issue.targetPath)
                issue.type == ModVerificationIssueType.MODIFIED && (WindowsPathIdentity.absoluteKey(target) to ModMaterializer.sha256(target)) in deployed
            },
        )
        return ModOverlayTransition(
            requiresRebuild = shared && orderChanged,
            safeToRebuild = verification.issues.none { it.type == ModVerificationIssueType.MODIFIED },
            currentVerification = verification,
        )
    }
}

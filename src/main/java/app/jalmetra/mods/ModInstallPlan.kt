package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable

/** Why a reviewed plan cannot be applied as it stands. */
@Serializable
data class ModInstallPlanIssue(
    val sourceRelativePath: String,
    val message: String,
)

/**
 * One file of the extracted mod and where the placement puts it: [targetRoot] (a root type name)
 * and [targetRelativePath] under that root, how ([mode], a [ModPlacementMode] name), and whether it
 * is placed at all ([status], with the [reason] when it is not).
 */
@Serializable
data class PlannedModFile(
    val sourceRelativePath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val mode: String,
    val status: PlannedFileStatus,
    val reason: String = "",
    val normalizedTargetKey: String? = null,
)

/**
 * The reviewed mapping of an install's files to their targets, kept with the install's ownership
 * record so that a later deploy places the same files in the same places.
 */
@Serializable
data class ModInstallPlan(
    val installId: String,
    val files: List<PlannedModFile>,
    val blockingIssues: List<ModInstallPlanIssue> = emptyList(),
    val riskyRootApprovalRequired: Boolean = false,
    val riskyRootApproved: Boolean = false,
) {
    /** Files that the plan cannot place as asked. */
    val unresolvedCount: Int
        get() = files.count { it.status in UNRESOLVED }

    val isComplete: Boolean
        get() = blockingIssues.isEmpty() &&
            (!riskyRootApprovalRequired || riskyRootApproved) &&
            unresolvedCount == 0 &&
            files.any { it.status == PlannedFileStatus.PLACED }

    val digest: String
        get() = sha256Hex(
            files.joinToString("\n", prefix = "$installId\n") {
                "${it.status}|${it.sourceRelativePath}|${it.targetRoot}|${it.targetRelativePath}|${it.mode}"
            },
        )

    fun withRiskyRootApproval(approved: Boolean): ModInstallPlan = copy(riskyRootApproved = approved)

    private companion object {
        val UNRESOLVED = setOf(PlannedFileStatus.UNSUPPORTED, PlannedFileStatus.MISSING, PlannedFileStatus.CONFLICTED)
    }
}

/** A reviewed plan next to the one the install was deployed with before, for the review list. */
data class ModReconfigurationDiff(val previous: ModInstallPlan?)

internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Several source folders of one recipe, stored in its one source column, one path a line. */
object ModPlacementSources {
    fun encode(sources: List<String>): String = sources.map { it.trim().trim('/') }.distinct().joinToString("\n")

    /** The recipe's source paths; a blank column is the extracted folder itself (""). */
    fun decode(sourceSubpath: String): List<String> =
        sourceSubpath.lines().map { it.trim().replace('\\', '/').trim('/') }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("") }
}

/** Builds the reviewed plan of an install from its placement recipes and its extracted files. */
object ModInstallPlanner {
    fun plan(install: ModInstall, recipes: List<ModPlacementRecipe>): ModInstallPlan {
        val root = File(install.extractedPath)
        val files = if (root.isDirectory) root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }.toList() else emptyList()
        return plan(install.installId, recipes, files)
    }

    /** The plan over [filePaths], the mod's files by their paths in the archive. */
    fun plan(installId: String, recipes: List<ModPlacementRecipe>, filePaths: List<String>): ModInstallPlan {
        val paths = filePaths.map { ModTargetResolver.normalizeRelativePath(it) }.filter { it.isNotEmpty() }.sorted()
        val issues = mutableListOf<ModInstallPlanIssue>()
        val planned = LinkedHashMap<String, PlannedModFile>()
        val seenTargets = mutableMapOf<String, String>()
        for (recipe in recipes.filter { it.enabled }) {
            if (runCatching { ModPlacementMode.valueOf(recipe.mode) }.isFailure) {
                issues += ModInstallPlanIssue(recipe.sourceSubpath, "Unknown install method ${recipe.mode}")
                continue
            }
            for (source in ModPlacementSources.decode(recipe.sourceSubpath)) {
                val single = source in paths
                val files = if (single) listOf(source) else paths.filter { source.isEmpty() || it.startsWith("$source/") }
                if (files.isEmpty()) {
                    planned[source] = PlannedModFile(source, recipe.targetRoot, "", recipe.mode, PlannedFileStatus.MISSING, "Not in the archive")
                    continue
                }
                for (file in files) {
                    val inner = when {
                        single -> recipe.targetFileName.ifBlank { file.substringAfterLast('/') }
                        recipe.includeSourceDirectory && source.isNotEmpty() -> "${source.substringAfterLast('/')}/${file.removePrefix("$source/")}"
                        else -> file.removePrefix("$source/")
                    }.split('/').drop(recipe.stripPrefixSegments).joinToString("/")
                    if (inner.isEmpty()) continue
                    val target = listOf(recipe.targetRelativePath.trim('/'), inner).filter { it.isNotEmpty() }.joinToString("/")
                    // Of two sources that land on one target (ignoring case, as Windows does), the
                    // later recipe's wins, as a later FOMOD file of higher priority does.
                    val key = "${recipe.targetRoot}:${target.lowercase()}"
                    seenTargets.put(key, file)?.takeIf { it != file }?.let { replaced ->
                        planned[replaced] = planned.getValue(replaced).copy(
                            status = PlannedFileStatus.INTENTIONALLY_IGNORED, reason = "Replaced by $file",
                        )
                    }
                    planned[file] = PlannedModFile(file, recipe.targetRoot, target, recipe.mode, PlannedFileStatus.PLACED)
                }
            }
        }
        // Files that no recipe takes stay in the mod's folder and are listed as left out.
        paths.filterNot { it in planned }
            .forEach { planned[it] = PlannedModFile(it, "", "", "", PlannedFileStatus.INTENTIONALLY_IGNORED, "Not selected") }
        if (planned.values.none { it.status == PlannedFileStatus.PLACED }) {
            issues += ModInstallPlanIssue("", "No files are placed")
        }
        return ModInstallPlan(installId, planned.values.toList(), issues)
    }
}

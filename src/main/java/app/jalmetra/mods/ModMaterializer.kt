package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest

/**
 * One placed file of a materialization plan: the extracted [source], the resolved [target], and
 * the folders above the target that the placement creates ([createdDirectories]).
 */
data class ModPlannedFile(
    val normalizedTargetKey: String,
    val sourceRelativePath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val mode: ModPlacementMode,
    val target: File,
    val source: File,
    val targetExistedBefore: Boolean,
    val createdDirectories: List<String> = emptyList(),
)

/** One file operation of a plan. */
data class ModPlannedEntry(
    val mode: ModPlacementMode,
    val target: File,
    val source: File,
    val targetExistedBefore: Boolean,
)

/**
 * What an apply or repair did: files [created] and [skipped], originals [backupCount] backed up,
 * [errors] by target path, the [manifests] of overwritten files, and the changed files that a
 * cleanup left in place ([skippedPaths]).
 */
data class ModPlacementResult(
    val created: Int,
    val skipped: Int,
    val backupCount: Int,
    val errors: Map<String, String>,
    val manifests: List<ModOverwriteManifest>,
    val skippedPaths: List<String> = emptyList(),
)

/** Something already at a target that a placement would take. */
data class ModPlacementConflict(
    val sourcePath: String,
    val targetPath: String,
    val isDirectory: Boolean,
)

/** What one overwrite copy did. */
data class OverwriteCopyResult(val created: Int, val backedUp: Int, val manifests: List<ModOverwriteManifest>)

/** What filling in missing files did. */
data class CopyCounts(val created: Int, val skipped: Int)

/** Turns an install's reviewed plan into files in the game's folders, and back. */
object ModMaterializer {
    const val INSTALL_MARKER = ".jalmetra_mod_install"

    /**
     * Resolves [reviewedPlan] (or the plan that [recipes] give now) against the game's roots. A
     * file whose root is missing or whose target leaves its root is an error, and so is a custom
     * absolute target when [windowsPathsOnly] is set.
     */
    fun materializationPlan(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File?,
        winePrefix: String?,
        windowsPathsOnly: Boolean = false,
        reviewedPlan: ModInstallPlan? = null,
    ): ModMaterializationPlan {
        val reviewed = reviewedPlan ?: ModInstallPlanner.plan(install, recipes)
        val extracted = File(install.extractedPath)
        val errors = linkedMapOf<String, String>()
        val files = reviewed.files.filter { it.status == PlannedFileStatus.PLACED }.mapNotNull { planned ->
            val mode = runCatching { ModPlacementMode.valueOf(planned.mode) }.getOrNull()
            val root = ModTargetResolver.resolveRoot(planned.targetRoot, gameRootDir, winePrefix)
                ?.takeUnless { windowsPathsOnly && planned.targetRoot == ModTargetRootType.CUSTOM_ABSOLUTE.name }
            val target = root?.let { ModTargetResolver.resolveWithin(it, planned.targetRelativePath) }
            val source = ModTargetResolver.resolveWithin(extracted, planned.sourceRelativePath)
            val error = when {
                mode == null -> "Unknown install method ${planned.mode}"
                root == null -> "The ${planned.targetRoot} folder is not available"
                target == null || target == root.absoluteFile.normalize() -> "Destination leaves ${planned.targetRoot}"
                source == null || !source.isFile -> "Missing from the extracted mod"
                else -> null
            }
            if (error != null) {
                errors[planned.sourceRelativePath] = error
                return@mapNotNull null
            }
            val created = generateSequence(target!!.parentFile) { it.parentFile }
                .takeWhile { it != root!!.absoluteFile.normalize() && !it.exists() }
                .map { it.path }.toList()
            ModPlannedFile(
                WindowsPathIdentity.absoluteKey(target), planned.sourceRelativePath, planned.targetRoot,
                planned.targetRelativePath, mode!!, target, source!!, exists(target), created,
            )
        }
        val operations = files.map { ModPlannedEntry(it.mode, it.target, it.source, it.targetExistedBefore) }
        return ModMaterializationPlan(install.installId, operations, files, errors, reviewed)
    }

    fun apply(install: ModInstall, plan: ModMaterializationPlan, backupRoot: File, allowOverwrite: Boolean, deployedFiles: Set<Pair<String, String>> = emptySet()): ModPlacementResult =
        applyPlanEntries(plan, backupRoot, install, allowOverwrite, deployedFiles)

    fun restoreBackups(manifests: List<ModOverwriteManifest>): List<String> = app.jalmetra.mods.restoreBackups(manifests)

    /** The result of a plan that may not be applied: its errors, or the reviewed plan's issues. */
    fun blockedResult(plan: ModMaterializationPlan): ModPlacementResult {
        val errors = LinkedHashMap(plan.errors)
        plan.reviewedPlan.blockingIssues.forEach { errors[it.sourceRelativePath.ifEmpty { "Plan" }] = it.message }
        plan.reviewedPlan.files.filter { it.status != PlannedFileStatus.PLACED && it.status != PlannedFileStatus.INTENTIONALLY_IGNORED }
            .forEach { errors[it.sourceRelativePath] = "${it.status}: ${it.reason}" }
        if (plan.reviewedPlan.riskyRootApprovalRequired && !plan.reviewedPlan.riskyRootApproved) {
            errors["Plan"] = "Files for the game's main folder need approval"
        }
        if (errors.isEmpty()) errors["Plan"] = "The placement plan is incomplete"
        return ModPlacementResult(0, 0, 0, errors, emptyList())
    }

    /** Links [target] to [source]; false when the link is already there. Anything else there is an error. */
    fun ensureSymlink(target: File, source: File): Boolean {
        if (Files.isSymbolicLink(target.toPath())) {
            if (resolveSymlinkTarget(target)?.canonicalFile == source.canonicalFile) return false
            throw IOException("A link to another file is already at ${target.path}")
        }
        if (target.exists()) throw IOException("A file is already at ${target.path}")
        target.parentFile?.mkdirs()
        Files.createSymbolicLink(target.toPath(), source.absoluteFile.toPath())
        return true
    }

    /** Copies [source] to a free [target]; false when something is already there. */
    fun copyWithoutOverwrite(target: File, source: File, installId: String): Boolean {
        if (exists(target)) return false
        target.parentFile?.mkdirs()
        if (source.isDirectory) {
            source.copyRecursively(target)
            File(target, INSTALL_MARKER).writeText(installId)
        } else {
            source.copyTo(target)
        }
        return true
    }

    /**
     * Copies [source] over [target] (links it there when [link]). An original that is there is
     * backed up once under [backupRoot] (by its target path, so a second apply keeps the first
     * original) and recorded in a manifest; replacing one needs [allowOverwrite]. A link, or a file
     * that a deployed install placed ([deployedFiles], by key and hash), is no original.
     */
    fun copyWithBackups(
        install: ModInstall,
        target: File,
        source: File,
        backupRoot: File,
        allowOverwrite: Boolean,
        backedUpTargets: MutableSet<String>,
        link: Boolean = false,
        deployedFiles: Set<Pair<String, String>> = emptySet(),
    ): OverwriteCopyResult {
        val key = WindowsPathIdentity.absoluteKey(target)
        val now = System.currentTimeMillis()
        var manifest = ModOverwriteManifest(installId = install.installId, targetPath = target.absolutePath, timestamp = now)
        var backedUp = 0
        val backupName = "${sha256Hex(key).take(16)}/${target.name}"
        val backup = File(backupRoot, "${install.installId}/$backupName")
        var original: File? = null
        var originalHash = ""
        if (target.isFile && !Files.isSymbolicLink(target.toPath())) {
            originalHash = sha256(target)
            // A target already backed up is this install's own copy, and an identical one changes
            // nothing that anyone sees; any other original needs the approval.
            if (!allowOverwrite && !backup.isFile && originalHash != sha256(source)) {
                throw IOException("Replacing ${target.path} was not approved")
            }
            if (key to originalHash !in deployedFiles) original = target
        } else if (exists(target)) {
            if (!allowOverwrite) throw IOException("Replacing ${target.path} was not approved")
        }
        if (!backup.isFile && exists(target)) {
            // A file or link that a deployed install put there is that install's, and the load order
            // puts it back from it: the game's original is the one an install backed up here, if any.
            if (original == null) {
                original = backupRoot.listFiles().orEmpty().map { File(it, backupName) }.firstOrNull { it.isFile }
                originalHash = original?.let(::sha256).orEmpty()
            }
            if (original != null && backedUpTargets.add(key)) {
                backup.parentFile?.mkdirs()
                original.copyTo(backup, overwrite = true)
                backedUp = 1
            }
        }
        if (backup.isFile) {
            manifest = manifest.copy(
                backupPath = backup.absolutePath,
                originalHash = if (backedUp == 1) originalHash else "",
                originalSize = backup.length(),
                originalMtime = backup.lastModified(),
            )
        }
        deleteTargetSymlinkIfPresent(target)
        target.parentFile?.mkdirs()
        if (link) {
            Files.deleteIfExists(target.toPath())
            ensureSymlink(target, source)
        } else {
            source.copyTo(target, overwrite = true)
        }
        manifest = manifest.copy(installedHash = sha256(target), installedSize = target.length(), installedMtime = target.lastModified())
        return OverwriteCopyResult(1, backedUp, listOf(manifest))
    }

    /** Copies [source] to [target] only where nothing is there. */
    fun copyMissingFiles(target: File, source: File): CopyCounts {
        if (exists(target)) return CopyCounts(0, 1)
        target.parentFile?.mkdirs()
        source.copyTo(target)
        return CopyCounts(1, 0)
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun deleteTargetSymlinkIfPresent(target: File) {
        if (Files.isSymbolicLink(target.toPath())) Files.delete(target.toPath())
    }

    /** Removes [target] when it is a link to [source]; anything else there goes to [quarantined]. */
    fun removeSymlink(target: File, source: File, quarantined: MutableList<String>) {
        if (!Files.isSymbolicLink(target.toPath())) {
            if (target.exists()) quarantined += target.absolutePath
            return
        }
        if (resolveSymlinkTarget(target)?.absoluteFile?.normalize() == source.absoluteFile.normalize()) {
            Files.delete(target.toPath())
        } else {
            quarantined += target.absolutePath
        }
    }

    /** Deletes [dir] and its parents while they are empty, stopping below [stopAt] (only [dir] when null). */
    fun deleteEmptyDirs(dir: File, stopAt: File?) {
        var current: File? = dir
        while (current != null && current != stopAt && current.isDirectory && current.list()?.isEmpty() == true) {
            if (!current.delete()) return
            if (stopAt == null) return
            current = current.parentFile
        }
    }

    /** What a symbolic link points at, resolved against its folder. */
    fun resolveSymlinkTarget(link: File): File? = runCatching {
        val pointed = Files.readSymbolicLink(link.toPath())
        (link.toPath().parent?.resolve(pointed) ?: pointed).toFile()
    }.getOrNull()

    /** An overwrite copy conflicts when another file is at its target. */
    fun overwriteConflicts(operation: ModPlannedEntry): List<ModPlacementConflict> {
        val target = operation.target
        if (!exists(target)) return emptyList()
        if (target.isFile && operation.source.isFile && sha256(target) == sha256(operation.source)) return emptyList()
        return listOf(ModPlacementConflict(operation.source.absolutePath, target.absolutePath, operation.source.isDirectory))
    }

    /** The conflicts whose target no overwrite manifest of the install has approved yet. */
    fun filterUnapprovedConflicts(conflicts: List<ModPlacementConflict>, overwrites: List<ModOverwriteManifest>): List<ModPlacementConflict> {
        val approved = overwrites.mapTo(HashSet()) { WindowsPathIdentity.absoluteKey(File(it.targetPath)) }
        return conflicts.filterNot { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in approved }
    }

    /** Re-creates the plan's missing targets; no backups are taken. */
    fun repairMissingTargets(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String?,
        reviewedPlan: ModInstallPlan,
    ): ModPlacementResult? = repairMissingTargetsEntries(install, recipes, gameRootDir, winePrefix.orEmpty(), reviewedPlan)

    private fun exists(file: File): Boolean = file.exists() || Files.isSymbolicLink(file.toPath())
}

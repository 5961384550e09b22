package app.jalmetra.mods

import android.content.Context
import java.io.File

/** One problem of a game's mods, with the action that mends it. */
data class ModHealthIssue(
    val installId: String,
    val modName: String,
    val severity: ModHealthSeverity,
    val targetPath: String,
    val message: String,
    val recommendedAction: ModHealthAction,
)

data class ModHealthReport(
    val appId: String,
    val checkedAt: Long,
    val issues: List<ModHealthIssue>,
) {
    val healthy: Boolean get() = issues.isEmpty()

    /** The report as text, one issue a line, for the user to keep or share. */
    fun toText(): String = buildString {
        appendLine("Mod health report for $appId (${java.util.Date(checkedAt)})")
        if (issues.isEmpty()) appendLine("No problems found.")
        issues.forEach { appendLine("${it.severity} ${it.modName}: ${it.message}${if (it.targetPath.isNotEmpty()) " (${it.targetPath})" else ""} -> ${it.recommendedAction}") }
    }
}

/** Checks each mod of a game against its deployment record. */
internal object ModHealthChecker {
    suspend fun check(context: Context, appId: String, gameRootDir: File, winePrefix: String?): ModHealthReport {
        val cacheRoot = NexusModManager.cacheRoot(context, appId)
        val pending = ModDeploymentJournalStore.reconcile(cacheRoot).associateBy { it.installId }
        val issues = NexusModManager.dao(context).getInstallsForApp(appId).flatMap { install ->
            val ownership = ModOwnershipStore.read(cacheRoot, install.installId)
            fun issue(severity: ModHealthSeverity, path: String, message: String, action: ModHealthAction) =
                ModHealthIssue(install.installId, install.modName, severity, path, message, action)
            when {
                install.installId in pending && ModOwnershipStore.readPrevious(cacheRoot, install.installId) != null -> listOf(
                    issue(ModHealthSeverity.ERROR, "", "The last deployment was interrupted", ModHealthAction.RESTORE_PREVIOUS),
                )
                install.status != "APPLIED" -> emptyList()
                ownership == null -> listOf(
                    issue(ModHealthSeverity.WARNING, "", "Its deployed files are not tracked yet", ModHealthAction.ADOPT_OWNERSHIP),
                )
                ownership.state != ModOwnershipState.ACTIVE -> emptyList()
                else -> ModDeploymentVerifier.verifyPresence(ownership).issues.map {
                    if (it.type == ModVerificationIssueType.MISSING) {
                        issue(ModHealthSeverity.ERROR, it.targetPath, it.detail, ModHealthAction.REAPPLY_MISSING)
                    } else {
                        issue(ModHealthSeverity.WARNING, it.targetPath, it.detail, ModHealthAction.REVIEW_PLACEMENT)
                    }
                }
            }
        }
        return ModHealthReport(appId, System.currentTimeMillis(), issues)
    }
}

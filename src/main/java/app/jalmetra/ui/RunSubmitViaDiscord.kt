/*
 * Sends a prepared report directory through DebugReportApi using the Discord relay token, and maps
 * the result onto the dialog state. The issue text is written and the header read on the IO
 * dispatcher. A missing header or log file ends in phase "error" before any submit call. Success
 * deletes the directory and records the run, then shows the returned thread URL. Forbidden ends
 * exporting and opens either the paywall reason or the membership plans.
 */
package app.jalmetra.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.PrefManager
import app.jalmetra.api.DebugReportApi
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.support.SupportAppliedRun
import app.jalmetra.utils.DebugReportUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Submit debug report via Discord. */
internal suspend fun runSubmitViaDiscord(
    current: DebugReportDialogState,
    debugReportState: MutableState<DebugReportDialogState>,
    context: Context,
    debugPaywallReason: MutableState<String?>,
    membershipPlansVisible: MutableState<Boolean>,
) {
    val dir = File(current.reportDir)
    val header: JSONObject? = withContext(Dispatchers.IO) {
        // A failed write makes the block return null, and the null check below turns that into the
        // error phase, so a report is never sent without its issue text.
        if (!DebugReportUtils.writeIssueText(dir, current.issueText)) return@withContext null
        DebugReportUtils.readHeader(dir)
    }
    val logFile = DebugReportUtils.logFile(dir)
    // The log file is required; the perf and logcat files below are passed on without an existence
    // check.
    if (header == null || !logFile.exists()) {
        debugReportState.value = debugReportState.value.copy(
            exportPhase = "error",
        )
        return
    }

    val perfFile = DebugReportUtils.perfFile(dir)
    val logcatFile = DebugReportUtils.logcatFile(dir)
    val result = DebugReportApi.submit(
        header,
        logFile,
        PrefManager.discordRelayToken,
        perfFile,
        logcatFile,
    )
    when (result) {
        is DebugReportApi.SubmitResult.Success -> {
            trackAiDebug("ai_debug_report_result", mapOf("result" to "success", "path" to "discord"))
            // The header is already in memory, so deleting the directory first does not affect
            // recordReportedRun.
            withContext(Dispatchers.IO) {
                DebugReportUtils.deleteReport(dir)
                SupportAppliedRun.recordReportedRun(context, current.appId, header)
            }
            debugReportState.value = debugReportState.value.copy(
                exportPhase = "success",
                submitThreadUrl = result.threadUrl,
            )
        }
        is DebugReportApi.SubmitResult.Forbidden -> {
            debugReportState.value = debugReportState.value.copy(isExporting = false)
            // An empty reason becomes "no_subscription": "" leads to "no_subscription", which is
            // not "not_linked", so the membership plans are shown.
            val reason = result.reason.ifEmpty { "no_subscription" }
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "forbidden", "reason" to reason, "path" to "discord"),
            )
            // The paywall reason is used only for "not_linked" while no relay token is flagged;
            // for example, "not_linked" with a token present still shows the plans.
            if (reason == "not_linked" && !PrefManager.discordRelayTokenPresent.value) {
                debugPaywallReason.value = reason
            } else {
                membershipPlansVisible.value = true
            }
        }
        is DebugReportApi.SubmitResult.Failure -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to result.message, "path" to "discord"),
            )
            // Only the phase changes on failure; the message goes to tracking and isExporting is
            // left unchanged.
            debugReportState.value = debugReportState.value.copy(exportPhase = "error")
        }
    }
}

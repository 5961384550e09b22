/*
 * Sends the debug report dialog's current state to the support backend and turns each outcome into
 * dialog state, navigation, a prompt or a snackbar. On success the report is recorded on the IO
 * dispatcher, exporting ends, the conversation id is handed to SupportSession and the Support
 * screen opens. When the backend is unavailable, the caller's Discord path runs if the relay token
 * flag is set. Most refusals keep isExporting true with phase "compose" so the user returns to
 * editing, while rate limiting and failure set phase "error".
 */
package app.jalmetra.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.support.SupportReportSubmitter
import app.jalmetra.ui.screen.support.SupportSession
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submit report via the support backend; when it is unavailable, submit via Discord if a relay token exists. */
internal suspend fun runSubmitDebugReport(
    context: Context,
    current: DebugReportDialogState,
    navController: NavHostController,
    submitViaDiscord: () -> Unit,
    debugReportState: MutableState<DebugReportDialogState>,
    debugAccountPrompt: MutableState<String?>,
) {
    when (val outcome = SupportReportSubmitter.submit(context, current)) {
        is SupportReportSubmitter.Outcome.Sent -> {
            trackAiDebug("ai_debug_report_result", mapOf("result" to "success", "path" to "app"))
            // Awaited before the state changes below, so the dialog stays in its exporting state
            // until recording finishes.
            withContext(Dispatchers.IO) { recordSuccessfulDebugReport(current, context) }
            debugReportState.value = debugReportState.value.copy(isExporting = false)
            SteamService.keepAlive = false
            // Stored before navigating so the id is already in place when the Support route is
            // shown.
            SupportSession.pendingConversationId.value = outcome.conversationId
            // launchSingleTop stops a second Support entry from being stacked when it is already
            // on top.
            navController.navigate(PluviaScreen.Support.route) { launchSingleTop = true }
        }
        SupportReportSubmitter.Outcome.Unavailable -> {
            // Only the token-present flag is checked here; the token itself is read later by the
            // Discord path.
            if (PrefManager.discordRelayTokenPresent.value) {
                submitViaDiscord()
            } else {
                // Without a relay token the dialog just returns to composing, with no message
                // shown.
                debugReportState.value = debugReportState.value.copy(
                    isExporting = true,
                    exportPhase = "compose",
                )
            }
        }
        SupportReportSubmitter.Outcome.SignedOut -> {
            debugReportState.value = debugReportState.value.copy(
                isExporting = true,
                exportPhase = "compose",
            )
            // The same prompt field takes the backend's reason in the Forbidden branch, so
            // "sign_in" is one of several values it can hold.
            debugAccountPrompt.value = "sign_in"
        }
        is SupportReportSubmitter.Outcome.Forbidden -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "forbidden", "reason" to outcome.reason, "path" to "app"),
            )
            debugReportState.value = debugReportState.value.copy(
                isExporting = true,
                exportPhase = "compose",
            )
            debugAccountPrompt.value = outcome.reason
        }
        SupportReportSubmitter.Outcome.PlanPending -> {
            debugReportState.value = debugReportState.value.copy(
                isExporting = true,
                exportPhase = "compose",
            )
            SnackbarManager.show(context.getString(R.string.support_plan_pending))
        }
        SupportReportSubmitter.Outcome.LimitReached -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to "fair_use", "path" to "app"),
            )
            debugReportState.value = debugReportState.value.copy(
                isExporting = true,
                exportPhase = "compose",
            )
            SnackbarManager.show(SupportReportSubmitter.limitReachedText(context))
        }
        SupportReportSubmitter.Outcome.RateLimited -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to "rate_limited", "path" to "app"),
            )
            // Only the phase changes here; isExporting keeps whatever value it already had.
            debugReportState.value = debugReportState.value.copy(exportPhase = "error")
            SnackbarManager.show(context.getString(R.string.support_problem_rate_limited))
        }
        is SupportReportSubmitter.Outcome.Failed -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to outcome.reason, "path" to "app"),
            )
            // No snackbar for a generic failure; the reason goes only to tracking.
            debugReportState.value = debugReportState.value.copy(exportPhase = "error")
        }
    }
}

/*
 * Sends a fix request for a conversation and maps each server outcome onto the dialog's Compose
 * state: open, busy, error text and upgrade reason. A started request that is not prompted stores
 * CPU debug-run parameters for the target app, records which conversation started it, and launches
 * the run through the callback. A prompted start only refreshes the conversation. Every outcome
 * ends with busy cleared, the prompted case doing so before its early return.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.DebugRunParams
import app.jalmetra.utils.DebugRunParamsHolder

internal suspend fun runFixRequest(
    conversationId: String,
    viewModel: SupportViewModel,
    targetAppId: String,
    onStartDebugRun: (String) -> Unit,
    fixQuotaFallback: String,
    context: Context,
    fixFailedText: String,
    fixRequestOpen: MutableState<Boolean>,
    fixRequestBusy: MutableState<Boolean>,
    fixRequestError: MutableState<String?>,
    upgradeReason: MutableState<String?>,
) {
    when (val r = SupportApi.fixRequest(conversationId)) {
        is SupportApi.FixRequestResult.Started -> {
            fixRequestOpen.value = false
            // The early return skips the busy reset at the end, so busy has to be cleared here.
            if (r.prompted) {
                // Prompted: refresh the conversation and don't launch.
                fixRequestBusy.value = false
                viewModel.refreshConversation()
                return
            }
            // These are set before onStartDebugRun is called, so they are already in place when
            // the run is launched.
            DebugRunParamsHolder.set(
                targetAppId,
                DebugRunParams(
                    driverTypes = setOf("cpu"),
                ),
            )
            // Remember which conversation started this run.
            SupportSession.startedRunFrom(targetAppId, conversationId)
            onStartDebugRun(targetAppId)
        }
        is SupportApi.FixRequestResult.Quota -> {
            // Show inline. If the server didn't send a reason, fall back to
            // the localized string with the reset date filled in, then to
            // the generic fallback.
            fixRequestError.value =
                r.message
                    ?: r.resetsAt?.let {
                        context.getString(R.string.support_fix_quota_resets, fixResetDate(it))
                    }
                    ?: fixQuotaFallback
        }
        SupportApi.FixRequestResult.InProgress ->
            fixRequestError.value = context.getString(R.string.support_fix_request_in_progress)
        // Closes the dialog and sets an upgrade reason instead of showing an inline error.
        SupportApi.FixRequestResult.UpgradeRequired -> {
            fixRequestOpen.value = false
            upgradeReason.value = "fix_upgrade"
        }
        is SupportApi.FixRequestResult.Failed -> fixRequestError.value = fixFailedText
    }
    fixRequestBusy.value = false
}

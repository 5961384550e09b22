package app.jalmetra.ui

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.support.SupportAppliedRun
import app.jalmetra.utils.DebugReportUtils
import com.posthog.PostHog
import java.io.File
import timber.log.Timber

/** Counts a step of the AI debug flow in the usage analytics, when the person allows them. */
internal fun trackAiDebug(event: String, properties: Map<String, String>) {
    try {
        if (PrefManager.usageAnalyticsEnabled) PostHog.capture(event = event, properties = properties)
    } catch (e: Exception) {
        Timber.w(e, "Tracking %s failed", event)
    }
}

/** After a report reached support: its run is recorded as reported, and the report folder goes. */
internal fun recordSuccessfulDebugReport(state: DebugReportDialogState, context: Context) {
    val dir = File(state.reportDir)
    DebugReportUtils.readHeader(dir)?.let { SupportAppliedRun.recordReportedRun(context, state.appId, it) }
    DebugReportUtils.deleteReport(dir)
}

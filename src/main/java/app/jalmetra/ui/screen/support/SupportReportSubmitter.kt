package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.utils.DebugReportUtils
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Sends a debug report to the support relay, which opens a support conversation on it. */
object SupportReportSubmitter {
    sealed class Outcome {
        data class Sent(val conversationId: String) : Outcome()

        /** The relay takes no reports (it is not offered here or now). */
        data object Unavailable : Outcome()

        data object SignedOut : Outcome()

        /** The account may not send reports; [reason] is the relay's ("no_subscription" ...). */
        data class Forbidden(val reason: String) : Outcome()

        /** A plan was bought but is not active on the account yet. */
        data object PlanPending : Outcome()

        /** The plan's fair-use limit of reports is used up. */
        data object LimitReached : Outcome()

        data object RateLimited : Outcome()

        data class Failed(val reason: String) : Outcome()
    }

    /** Sends the report of [state]: its issue text, header and files, as a new conversation. */
    suspend fun submit(context: Context, state: DebugReportDialogState): Outcome =
        send(null, state.issueText, File(state.reportDir))

    /** Sends the report in [dir] with [issue], as a new conversation or into [conversationId]. */
    internal suspend fun send(conversationId: String?, issue: String, dir: File): Outcome {
        val header = DebugReportUtils.readHeader(dir) ?: return Outcome.Failed("no_report")
        val files = listOf(DebugReportUtils.logFile(dir), DebugReportUtils.perfFile(dir), DebugReportUtils.logcatFile(dir))
        val raw = try {
            SupportApi.sendReport(conversationId, issue, header, files) ?: return Outcome.SignedOut
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SupportApi.logFailure("report", e)
            return Outcome.Failed("network")
        }
        val json = runCatching { JSONObject(raw.body) }.getOrNull()
        val error = json?.let { SupportApi.str(it, "error") ?: SupportApi.str(it, "reason") }
        return when {
            raw.code in 200..299 ->
                (json?.let { SupportApi.str(it, "conversation_id") } ?: conversationId)?.let { Outcome.Sent(it) }
                    ?: Outcome.Failed("no_conversation")
            raw.code == 401 -> Outcome.SignedOut
            raw.code == 403 && error == "plan_pending" -> Outcome.PlanPending
            raw.code == 403 -> Outcome.Forbidden(error ?: "no_subscription")
            raw.code == 429 && error == "fair_use" -> Outcome.LimitReached
            raw.code == 429 -> Outcome.RateLimited
            raw.code == 404 || raw.code == 503 -> Outcome.Unavailable
            else -> Outcome.Failed(error ?: "http_${raw.code}")
        }
    }

    /** The prompt shown when the plan's report limit is used up. */
    fun limitReachedText(context: Context): String = context.getString(R.string.support_limit_reached)
}

package app.jalmetra.ui.screen.support

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.DebugReportUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The follow-up of a debug run started from a support conversation: the chat asks whether it
 * worked and posts the answer; when it did not, it offers to send the new run's logs.
 */
object SupportRunFollowUp {
    /**
     * The run of [appId] from [conversationId]. [phase]: "ask", "sending", "answer_failed",
     * "offer" (send the new logs?), "uploading", "upload_failed", or "upgrade" (the plan does not
     * cover it, [reason] says why).
     */
    data class State(
        val appId: String,
        val conversationId: String,
        val phase: String = "ask",
        val message: String = "",
        val worked: Boolean = false,
        val answered: Boolean = false,
        val note: String = "",
        val reason: String? = null,
    )

    val state: MutableState<State?> = mutableStateOf(null)

    /** Messages the follow-up posted, by conversation, for the chat to show at once. */
    val posted = MutableSharedFlow<Pair<String, SupportApi.Posted>>(extraBufferCapacity = 16)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun started(appId: String, conversationId: String) {
        state.value = State(appId, conversationId)
    }

    fun dismiss(id: String) = clear(id)

    fun clear(id: String) {
        if (state.value?.conversationId == id) state.value = null
    }

    /**
     * Posts [message] (the verdict, with the person's [note]); a run that [worked] and [answered]
     * the question also closes the conversation as solved.
     */
    fun answer(context: Context, message: String, worked: Boolean, answered: Boolean, note: String) {
        val run = state.value ?: return
        state.value = run.copy(phase = "sending", message = message, worked = worked, answered = answered, note = note)
        scope.launch {
            val sent = SupportApi.postMessage(run.conversationId, message)
            if (sent == null) {
                state.value = state.value?.copy(phase = "answer_failed")
                return@launch
            }
            posted.emit(run.conversationId to sent)
            if (answered) SupportApi.call("/api/app/conversations/${run.conversationId}/outcome", JSONObject().put("worked", worked))
            state.value = if (worked) null else state.value?.copy(phase = "offer")
        }
    }

    fun retryAnswer(context: Context) {
        val run = state.value ?: return
        answer(context, run.message, run.worked, run.answered, run.note)
    }

    /** Sends the logs of the run that just ended into the conversation. */
    fun sendOffered(context: Context) {
        val run = state.value ?: return
        state.value = run.copy(phase = "uploading")
        scope.launch {
            val dir = DebugReportUtils.createReport(context, run.appId, "")
            val outcome = dir?.let { SupportReportSubmitter.send(run.conversationId, run.note, it) }
            dir?.let(DebugReportUtils::deleteReport)
            state.value = when (outcome) {
                is SupportReportSubmitter.Outcome.Sent -> null
                is SupportReportSubmitter.Outcome.Forbidden -> state.value?.copy(phase = "upgrade", reason = outcome.reason)
                else -> state.value?.copy(phase = "upload_failed")
            }
        }
    }

    fun retry(context: Context) = sendOffered(context)
}

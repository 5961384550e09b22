package app.jalmetra.ui.screen.support

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.DebugReportUtils

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The view model of the support chat at [app.jalmetra.ui.screen.PluviaScreen.Support]: the
 * conversation as last read, the person's draft, and the sending of answers, outcomes, logs and
 * attachments.
 */
@HiltViewModel
class SupportViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    internal data class ChatState(
        val conversation: SupportApi.Conversation? = null,
        val messages: List<SupportApi.Message> = emptyList(),
        val fixes: SupportApi.Fixes? = null,
        val appId: String? = null,
        val loaded: Boolean = false,
        val sending: Boolean = false,
        val outcomeBusy: Boolean = false,
    )

    internal var chat by mutableStateOf(ChatState())
        private set

    var draft by mutableStateOf("")
        private set

    /** The attachment being downloaded; null when none is. */
    var downloadingUrl by mutableStateOf<String?>(null)
        private set

    private var conversationId: String? = null

    fun updateDraft(text: String) {
        draft = text
    }

    /** Reads the conversation [id] again and again while the chat shows it (until cancelled). */
    suspend fun poll(id: String) {
        conversationId = id
        while (true) {
            refresh(id)
            delay(POLL_MS)
        }
    }

    fun refreshConversation() {
        conversationId?.let { id -> viewModelScope.launch { refresh(id) } }
    }

    private suspend fun refresh(id: String) {
        val thread = SupportApi.thread(id) ?: return
        if (id != conversationId) return
        chat = chat.copy(conversation = thread.conversation, messages = thread.messages, fixes = thread.fixes, appId = thread.appId, loaded = true)
        SupportReplyWatcher.seen(id, thread.messages)
    }

    /** Shows a message that was posted into the conversation [id] at once, before the next read. */
    fun ingest(id: String, posted: SupportApi.Posted) {
        if (id != conversationId || chat.messages.any { it.id == posted.id && posted.id.isNotEmpty() }) return
        chat = chat.copy(messages = chat.messages + SupportApi.Message(posted.id, posted.kind, posted.text))
    }

    /** Posts the draft as the person's answer. */
    fun send() {
        val id = conversationId ?: return
        val text = draft.trim()
        if (text.isEmpty() || chat.sending) return
        chat = chat.copy(sending = true)
        viewModelScope.launch {
            val posted = SupportApi.postMessage(id, text)
            chat = chat.copy(sending = false)
            if (posted == null) {
                SnackbarManager.show(context.getString(R.string.support_send_failed))
            } else {
                draft = ""
                ingest(id, posted)
            }
        }
    }

    /** Tells support whether its fix [worked]. */
    fun setOutcome(worked: Boolean) {
        val id = conversationId ?: return
        chat = chat.copy(outcomeBusy = true)
        viewModelScope.launch {
            val raw = SupportApi.call("/api/app/conversations/$id/outcome", JSONObject().put("worked", worked))
            if (raw?.code !in 200..299) SnackbarManager.show(context.getString(R.string.support_send_failed))
            refresh(id)
            chat = chat.copy(outcomeBusy = false)
        }
    }

    /** Sends the logs of the game's last debug run into the conversation. */
    fun sendLogs(context: Context) {
        val id = conversationId ?: return
        val appId = chat.appId ?: return
        chat = chat.copy(sending = true)
        viewModelScope.launch {
            val dir = DebugReportUtils.createReport(context, appId, "")
            val outcome = dir?.let { SupportReportSubmitter.send(id, "", it) }
            dir?.let(DebugReportUtils::deleteReport)
            chat = chat.copy(sending = false)
            if (outcome !is SupportReportSubmitter.Outcome.Sent) SnackbarManager.show(context.getString(R.string.support_send_failed))
            refresh(id)
        }
    }

    /** Downloads [attachment] and hands the file to [onFile]. */
    fun downloadAttachment(context: Context, attachment: SupportApi.Attachment, onFile: (File) -> Unit) {
        if (downloadingUrl != null) return
        downloadingUrl = attachment.url
        viewModelScope.launch {
            val file = File(context.cacheDir, "support/${File(attachment.name).name}")
            val result = SupportApi.downloadSigned(attachment.url, file, MAX_ATTACHMENT, SupportApi.transferClient)
            downloadingUrl = null
            if (result is ApiResult.Success) onFile(file) else SnackbarManager.show(context.getString(R.string.support_download_failed))
        }
    }

    private companion object {
        const val POLL_MS = 5_000L
        const val MAX_ATTACHMENT = 256L shl 20
    }
}

package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.api.SupportApi
import kotlinx.coroutines.delay

/**
 * Watches the conversations that wait for support's answer while their chat is not on screen,
 * and tells [ready] when one has a new answer.
 */
object SupportReplyWatcher {
    data class Ready(val conversationId: String)

    val ready: MutableState<Ready?> = mutableStateOf(null)

    private const val INTERVAL_MS = 60_000L

    private val visible = HashSet<String>()

    // The newest message seen of each watched conversation.
    private val seen = HashMap<String, String>()

    fun chatVisible(id: String) = synchronized(this) { visible.add(id) }

    fun chatHidden(id: String) = synchronized(this) { visible.remove(id) }

    fun isChatVisible(id: String): Boolean = synchronized(this) { id in visible }

    /** The chat of [id] showed [messages]: the newest is seen, and the conversation is watched. */
    internal fun seen(id: String, messages: List<SupportApi.Message>) = synchronized(this) {
        seen[id] = messages.lastOrNull()?.id.orEmpty()
    }

    /** Polls the watched conversations until cancelled. */
    suspend fun run() {
        while (true) {
            delay(INTERVAL_MS)
            val watched = synchronized(this) { seen.filterKeys { it !in visible } }
            for ((id, last) in watched) {
                val newest = SupportApi.thread(id)?.messages?.lastOrNull() ?: continue
                if (newest.id != last && newest.kind != "user") {
                    synchronized(this) { seen[id] = newest.id }
                    ready.value = Ready(id)
                }
            }
        }
    }
}

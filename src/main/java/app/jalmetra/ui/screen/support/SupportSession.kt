package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Which support conversation the chat is to show: [pendingConversationId] is one waiting to be
 * opened (a report just sent, a debug run from the chat that ended), [conversationId] the one the
 * chat shows or last showed.
 */
object SupportSession {
    val pendingConversationId: MutableState<String?> = mutableStateOf(null)

    val conversationId: MutableState<String?> = mutableStateOf(null)

    /**
     * A debug run of [appId] starts from the conversation [conversationId]: the chat asks how it
     * went, and the conversation opens again once the run is over.
     */
    fun startedRunFrom(appId: String, conversationId: String) {
        SupportRunFollowUp.started(appId, conversationId)
        pendingConversationId.value = conversationId
    }

    /** Takes the pending conversation as the one the chat shows; the one shown before when none waits. */
    fun open(): String? {
        pendingConversationId.value?.let { conversationId.value = it }
        pendingConversationId.value = null
        return conversationId.value
    }
}

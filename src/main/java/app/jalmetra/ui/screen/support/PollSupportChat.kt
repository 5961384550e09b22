/*
 * Marks a conversation as visible to the reply watcher, starts polling, then suspends until
 * cancelled, after which it is marked hidden.
 */
package app.jalmetra.ui.screen.support

import kotlinx.coroutines.awaitCancellation

internal suspend fun pollSupportChat(
    conversationId: String,
    viewModel: SupportViewModel,
) {
    SupportReplyWatcher.chatVisible(conversationId)
    // cancelled when chat closes -> runs hidden
    try {
        viewModel.poll(conversationId)
        // Never returns normally, so the finally block runs on cancellation.
        awaitCancellation()
    } finally {
        SupportReplyWatcher.chatHidden(conversationId)
    }
}

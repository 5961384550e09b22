package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.R
import app.jalmetra.api.SupportApi

internal class AnswerFollowUpAction(
    private val context: Context,
    private val viewModel: SupportViewModel,
    private val conversation: SupportApi.Conversation?,
    private val chat: SupportViewModel.ChatState,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        val verdict = context.getString(if (it) R.string.support_outcome_worked else R.string.support_outcome_broken)
        // Read when the action runs, and a whitespace-only draft counts as no note.
        val note = viewModel.draft.trim()
        // A note goes on its own line after the verdict.
        val message = if (note.isEmpty()) verdict else "$verdict\n$note"
        // Counts as answered only for a "worked" verdict on a conversation
        // without a recorded outcome that already has an agent or staff reply.
        val after = conversation?.outcome != null
        val answered = it && !after && chat.messages
            .any { message -> message.kind == "agent" || message.kind == "staff" }
        SupportRunFollowUp.answer(
            context,
            message,
            it,
            answered,
            note,
        )
        // Cleared only after the hand-off, since the note was already copied out.
        viewModel.updateDraft("")
    }
}

package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportApi

/** One row of the support chat. */
internal sealed class ChatItem(val key: String) {
    class Entry(val message: SupportApi.Message) : ChatItem("m:${message.id}")

    /** Support is working on the report; [first] before its first answer. */
    class Analysing(val first: Boolean) : ChatItem("analysing")

    /** Did support's fix work? */
    data object OutcomePrompt : ChatItem("outcome")

    /** How did the debug run started from the chat go? */
    data object RunCheck : ChatItem("run")

    companion object {
        /** The rows of [chat]: its messages, then what waits on support or on the person. */
        fun of(chat: SupportViewModel.ChatState, run: SupportRunFollowUp.State?): List<ChatItem> {
            val rows = ArrayList<ChatItem>(chat.messages.map(::Entry))
            val lastAnswer = chat.messages.indexOfLast { it.kind == "agent" || it.kind == "staff" }
            when {
                run != null -> rows.add(RunCheck)
                chat.conversation?.progress != null || (chat.loaded && lastAnswer < chat.messages.lastIndex) ->
                    rows.add(Analysing(first = lastAnswer < 0))
                lastAnswer >= 0 && chat.conversation?.outcome == null -> rows.add(OutcomePrompt)
            }
            return rows
        }
    }
}

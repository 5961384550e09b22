/*
 * No-argument callback that dismisses the follow-up for one fixed conversation id.
 */
package app.jalmetra.ui.screen.support

internal class DismissAction(
    private val conversationId: String,
) : () -> Unit {
    override fun invoke() { SupportRunFollowUp.dismiss(conversationId) }
}

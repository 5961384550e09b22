/*
 * Starts a debug run: clears this conversation's follow-up, records the link, then passes the app
 * id to the launcher.
 */
package app.jalmetra.ui.screen.support

internal class StartDebugRunAction(
    private val appId: String?,
    private val run: SupportRunFollowUp.State,
    private val conversationId: String,
    private val onStartDebugRun: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An explicit appId wins; null falls back to the run's.
        val resolvedAppId = appId ?: run.appId
        SupportRunFollowUp.clear(conversationId)
        // Links the run to this conversation before the launch.
        SupportSession.startedRunFrom(
            resolvedAppId,
            conversationId,
        )
        onStartDebugRun(resolvedAppId)
    }
}

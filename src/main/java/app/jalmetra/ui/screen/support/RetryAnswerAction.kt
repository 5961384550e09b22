/*
 * No-argument callback that retries the answer step using the captured Context.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

internal class RetryAnswerAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() { SupportRunFollowUp.retryAnswer(context) }
}

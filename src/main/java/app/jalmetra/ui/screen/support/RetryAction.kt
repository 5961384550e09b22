/*
 * No-argument callback that runs the follow-up retry with the captured Context.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

internal class RetryAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() { SupportRunFollowUp.retry(context) }
}

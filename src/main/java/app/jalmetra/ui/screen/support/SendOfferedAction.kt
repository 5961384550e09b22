/*
 * No-argument callback that calls the follow-up's sendOffered with the captured Context.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

internal class SendOfferedAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() { SupportRunFollowUp.sendOffered(context) }
}

/*
 * Callback that has the view model send logs with the captured Context.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

internal class SendLogsAction(
    private val viewModel: SupportViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() { viewModel.sendLogs(context) }
}

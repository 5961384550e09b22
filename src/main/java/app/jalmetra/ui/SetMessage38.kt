/*
 * Adapts a MainViewModel into a String callback that forwards each message to
 * setLoadingDialogMessage.
 */
package app.jalmetra.ui

import app.jalmetra.ui.model.MainViewModel

private class SetMessage38(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.setLoadingDialogMessage(message)
    }
}

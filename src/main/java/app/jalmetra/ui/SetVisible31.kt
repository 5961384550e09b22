/*
 * Adapts a MainViewModel into a Boolean callback that forwards each flag unchanged to
 * setLoadingDialogVisible.
 */
package app.jalmetra.ui

import app.jalmetra.ui.model.MainViewModel

private class SetVisible31(private val receiver: MainViewModel) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        receiver.setLoadingDialogVisible(visible)
    }
}

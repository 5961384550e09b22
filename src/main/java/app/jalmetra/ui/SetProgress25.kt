/*
 * Adapts a MainViewModel into a Float callback that forwards each value unchanged to
 * setLoadingDialogProgress.
 */
package app.jalmetra.ui

import app.jalmetra.ui.model.MainViewModel

internal class SetProgress25(private val receiver: MainViewModel) : Function1<Float, Unit> {
    override fun invoke(progress: Float) {
        receiver.setLoadingDialogProgress(progress)
    }
}

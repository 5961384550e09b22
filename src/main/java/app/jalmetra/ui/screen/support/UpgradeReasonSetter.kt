/*
 * Function object that writes the given string into the shared upgrade-reason state.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState

internal class UpgradeReasonSetter(
    private val upgradeReason: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        upgradeReason.value = v
    }
}

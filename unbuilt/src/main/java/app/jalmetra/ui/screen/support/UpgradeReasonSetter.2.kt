/*
 * Callback that writes each given string into the upgrade reason state, replacing any earlier
 * value.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState

private class UpgradeReasonSetter(
    private val upgradeReasonDelegate: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        upgradeReasonDelegate.value = it
    }
}

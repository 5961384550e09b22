/*
 * Default chip is selected and disabled when isDefault; otherwise tapping it calls makeDefault.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

@Composable
private fun DefaultChip(isDefault: Boolean, makeDefault: () -> Unit) {
    ScChip(if (isDefault) "Default ✓" else "Default", isDefault, makeDefault, enabled = !isDefault)
}

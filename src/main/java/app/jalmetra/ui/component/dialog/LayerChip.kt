/*
 * Layer chip, checked and selected when isLayer, with toggle as its action.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

@Composable
private fun LayerChip(isLayer: Boolean, toggle: () -> Unit) {
    ScChip(if (isLayer) "Layer ✓" else "Layer", isLayer, toggle)
}

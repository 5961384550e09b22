/*
 * Calls deleteSet when tapped, and is disabled while the config has one set or none, so the last
 * set stays.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.steamcontroller.ScEditableConfig

@Composable
private fun DeleteChip(deleteSet: () -> Unit, config: MutableState<ScEditableConfig>) {
    ScChip("Delete", false, deleteSet, enabled = config.value.sets.size > 1)
}

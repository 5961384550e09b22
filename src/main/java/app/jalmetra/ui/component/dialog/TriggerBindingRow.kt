/*
 * Builds a trigger side's detail row from its profile value plus its click source's binding.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.steamcontroller.ScEditableProfile

@Composable
private fun TriggerBindingRow(side: TriggerSide, profile: ScEditableProfile, open: () -> Unit) {
    // This is null when the click source has no entry in buttons.
    val clickBinding = profile.buttons[side.clickSource.name]
    DetailRow(side.label, summarizeTrigger(side.get(profile), clickBinding), open)
}

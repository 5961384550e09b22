/*
 * Shows summarizeHaptics's text for the profile's haptics in a Haptics detail row, passing
 * openHaptics along.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.steamcontroller.ScEditableProfile

@Composable
private fun HapticsBindingRow(profile: ScEditableProfile, openHaptics: () -> Unit) {
    DetailRow("Haptics", summarizeHaptics(profile.haptics), openHaptics)
}

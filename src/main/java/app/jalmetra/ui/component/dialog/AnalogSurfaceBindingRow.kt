/*
 * Reads this surface's value from the profile and hands it, with open, to AnalogSurfaceRow.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.steamcontroller.ScEditableProfile

@Composable
private fun AnalogSurfaceBindingRow(surface: AnalogSurface, profile: ScEditableProfile, open: () -> Unit) {
    AnalogSurfaceRow(surface, surface.get(profile), open)
}

/*
 * Shows summarizeGyro's text for the profile's gyro in a Gyro detail row, passing openGyro along.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.steamcontroller.ScEditableProfile

@Composable
private fun GyroBindingRow(profile: ScEditableProfile, openGyro: () -> Unit) {
    DetailRow("Gyro", summarizeGyro(profile.gyro), openGyro)
}

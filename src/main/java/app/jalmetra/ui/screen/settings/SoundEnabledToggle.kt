/*
 * Suspend action that stores the switch's new checked value through SoundPackManager.setEnabled.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.UiSound

internal class SoundEnabledToggle(
	private val checked: Boolean,
) : (suspend () -> Unit) {
	override suspend fun invoke() {
		SoundPackManager.setEnabled(checked)
		// The preview plays only when sound is turned on, so switching it off stays silent.
		if (checked) {
			SoundPackManager.preview(UiSound.TOGGLE_ON)
		}
	}
}

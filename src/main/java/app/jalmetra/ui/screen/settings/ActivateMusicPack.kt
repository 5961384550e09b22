/*
 * Wraps one suspend call that passes the given installed pack's id to
 * SoundPackManager.setActiveMusicPack.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager

internal class ActivateMusicPack(
	private val pack: InstalledSoundPack,
) : (suspend () -> Unit) {
	override suspend fun invoke() {
		SoundPackManager.setActiveMusicPack(pack.id)
	}
}

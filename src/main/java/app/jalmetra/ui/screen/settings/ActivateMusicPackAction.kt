package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import kotlinx.coroutines.CoroutineScope

/**
 * Selects the tapped music pack as the active one.
 */
internal class ActivateMusicPackAction(
	private val pack: InstalledSoundPack,
	private val scope: CoroutineScope,
) : (() -> Unit) {
	override fun invoke() {
		// Wraps the suspending ActivateMusicPack so it can serve as a plain click callback.
		runAction(scope, ActivateMusicPack(pack))
	}
}

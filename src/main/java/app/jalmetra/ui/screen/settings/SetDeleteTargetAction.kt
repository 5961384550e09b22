package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import app.jalmetra.theme.sound.InstalledSoundPack

/**
 * Marks this sound pack as the pending delete target.
 */
internal class SetDeleteTargetAction(
	private val pack: InstalledSoundPack,
	private val deleteTarget: MutableState<InstalledSoundPack?>,
) : (() -> Unit) {
	override fun invoke() {
		// This only records the target; no deletion happens in this action.
		deleteTarget.value = pack
	}
}

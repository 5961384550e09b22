/*
 * Writes the current sound volume state to SoundPackManager.setVolume when invoked.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableFloatState
import app.jalmetra.theme.sound.SoundPackManager
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the sound volume.
 */
internal class ThemeVolumeSaver(
	private val volume: MutableFloatState,
) : (suspend (CoroutineScope) -> Unit) {
	override suspend fun invoke(scope: CoroutineScope) {
		// floatValue is read at call time, so the value saved is whatever the state holds then.
		SoundPackManager.setVolume(volume.floatValue)
	}
}

/*
 * Writes the current music volume state to SoundPackManager.setMusicVolume when invoked.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableFloatState
import app.jalmetra.theme.sound.SoundPackManager
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the background-music volume.
 */
internal class ThemeMusicVolumeSaver(
	private val musicVolume: MutableFloatState,
) : (suspend (CoroutineScope) -> Unit) {
	override suspend fun invoke(scope: CoroutineScope) {
		// floatValue is read at call time, so the value saved is whatever the state holds at that
		// moment.
		SoundPackManager.setMusicVolume(musicVolume.floatValue)
	}
}

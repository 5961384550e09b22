/*
 * Builds the interface-sounds switch row from two string resources and the current enabled flag,
 * and routes each toggle through runAction with a SoundEnabledToggle.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.jalmetra.theme.sound.SoundSettings
import kotlinx.coroutines.CoroutineScope

import app.jalmetra.R

@Composable
internal fun LazyItemScope.SoundSwitchItem(
	scope: CoroutineScope,
	settings: State<SoundSettings>,
) {
	val title: String = stringResource(R.string.themes_sounds_interface)
	val subtitle: String = stringResource(R.string.themes_sounds_interface_subtitle)
	// Reading settings.value during composition makes the item recompose when the enabled flag
	// changes.
	val checked: Boolean = settings.value.enabled
	SoundSwitchRow(title, subtitle, checked, { newChecked: Boolean -> runAction(scope, SoundEnabledToggle(newChecked)) })
}

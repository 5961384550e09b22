/*
 * A music-volume slider tied directly to a MutableFloatState. Each change writes the new value
 * straight into that state, and nothing here saves it.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.dialog.SettingsSliderBlock

/**
 * The range is 0 to 1, so the state holds a fraction: at half volume, 0.5 is stored and also
 * passed to percentText for the label.
 */
@Composable
internal fun LazyItemScope.MusicVolumeItem(musicVolume: MutableFloatState) = SettingsSliderBlock(
    title = stringResource(R.string.themes_sounds_music_volume),
    subtitle = stringResource(R.string.themes_sounds_music_volume_subtitle),
    value = musicVolume.floatValue,
    valueRange = 0f..1f,
    valueText = percentText(musicVolume.floatValue),
    onValueChange = { musicVolume.floatValue = it },
    9,
    true,
)

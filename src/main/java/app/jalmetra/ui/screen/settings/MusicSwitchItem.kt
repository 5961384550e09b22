package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundSettings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import kotlinx.coroutines.CoroutineScope

/** A toggle for whether music plays. */
@Composable
internal fun LazyItemScope.MusicSwitchItem(
    scope: CoroutineScope,
    settings: State<SoundSettings>,
) = SoundSwitchRow(
    label = stringResource(R.string.themes_sounds_music),
    subtitle = stringResource(R.string.themes_sounds_music_subtitle),
    checked = settings.value.musicEnabled,
    onCheckedChange = { checked -> scope.runAction { setMusicEnabledAsync(checked) } },
)

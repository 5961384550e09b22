/*
 * Row for choosing no music pack. It shows as selected only when the settings hold a null active
 * music pack id, and selecting it clears that id in the given scope.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundSettings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import kotlinx.coroutines.CoroutineScope

/**
 * Passes a null url because this entry has no pack behind it. The caller's focus requester goes to
 * the row unchanged.
 */
@Composable
internal fun LazyItemScope.SoundNoneItem(
    scope: CoroutineScope,
    focusRequester: FocusRequester,
    settings: State<SoundSettings>,
) = SoundPackRow(
    label = stringResource(R.string.themes_sounds_none),
    url = null,
    selected = settings.value.activeMusicPackId == null,
    onSelect = { scope.runAction { clearActiveMusicPackAsync() } },
    focusRequester = focusRequester,
)

/*
 * Confirms deletion of a sound pack. A click clears the shared delete target, stores in
 * focusAfterDelete whether the pack was music, and then starts the removal in the given scope.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.theme.sound.InstalledSoundPack
import kotlinx.coroutines.CoroutineScope

/**
 * Both state writes run before the deletion is launched. Because target is a parameter, clearing
 * deleteTarget first does not lose the pack that is passed to deleteSoundPackAsync.
 */
@Composable
internal fun DeleteConfirmButton(
    target: InstalledSoundPack,
    scope: CoroutineScope,
    deleteTarget: MutableState<InstalledSoundPack?>,
    focusAfterDelete: MutableState<Boolean>,
) = TextButton(
    onClick = {
        deleteTarget.value = null
        focusAfterDelete.value = target.isMusic
        scope.runAction { deleteSoundPackAsync(target) }
    },
) { Text(stringResource(R.string.action_delete)) }

/*
 * Cancel button for the delete flow. It clears the shared delete target and stores the pack's id
 * in refocusDelete, without starting any deletion.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.theme.sound.InstalledSoundPack

/**
 * Unlike DeleteConfirmButton, this button only writes state. Its label comes from the platform's
 * own cancel string.
 */
@Composable
internal fun RefocusDeleteButton(
    target: InstalledSoundPack,
    deleteTarget: MutableState<InstalledSoundPack?>,
    refocusDelete: MutableState<String?>,
) = TextButton(
    onClick = {
        deleteTarget.value = null
        refocusDelete.value = target.id
    },
) { Text(stringResource(android.R.string.cancel)) }

/*
 * A reusable no-argument callback: each call writes its pack into the shared delete-target state,
 * overwriting any pack already held there.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import app.jalmetra.theme.sound.InstalledSoundPack

internal class ClearDeleteTargetAction(
    private val pack: InstalledSoundPack,
    private val deleteTarget: MutableState<InstalledSoundPack?>,
) : () -> Unit {
    override fun invoke(): Unit { deleteTarget.value = pack }
}

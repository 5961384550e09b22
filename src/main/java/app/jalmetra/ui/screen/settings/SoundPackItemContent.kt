/*
 * Renders the row at a given index of the installed packs list: it reads that pack, derives its
 * subtitle and active flag, and passes remembered preview and delete callbacks plus a per-pack
 * focus requester to SoundPackRow. Preview launches previewPack in the supplied scope, while
 * delete hands the pack and deleteTarget to SetDeleteTargetAction.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundSettings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import app.jalmetra.theme.sound.InstalledSoundPack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row content for one installed sound pack in the packs list: shows the
 * pack, marks it when it is the active music pack, and wires the preview
 * and delete actions.
 */
internal class SoundPackItemContent(
    private val items: List<InstalledSoundPack>,
    private val scope: CoroutineScope,
    private val deleteFocus: HashMap<String, FocusRequester>,
    private val settings: State<SoundSettings>,
    private val deleteTarget: MutableState<InstalledSoundPack?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val pack = items[index]
        val displayName = pack.name
        val subtitle = packDetail(pack)
        val isActive = settings.value.activeMusicPackId == pack.id
        // Keyed on scope and pack, so the callback is rebuilt only when either changes.
        val previewAction = remember<() -> Unit>(scope, pack) {
            {
                scope.launch {
                    previewPack(pack)
                }
            }
        }
        val deleteAction = remember<() -> Unit>(pack) { SetDeleteTargetAction(pack, deleteTarget) }
        // Creates a requester the first time a pack id is seen and reuses it on later
        // compositions. Nothing here removes entries.
        val deleteFocusRequester = deleteFocus.getOrPut(pack.id) { FocusRequester() }
        SoundPackRow(
            name = displayName,
            detail = subtitle,
            isPlaying = isActive,
            onPreview = previewAction,
            onDelete = deleteAction,
            deleteFocus = deleteFocusRequester,
        )
    }
}

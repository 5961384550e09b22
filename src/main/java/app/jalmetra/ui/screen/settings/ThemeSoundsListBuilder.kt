/*
 * Captures every input the theme sounds list needs. When invoked with a LazyListScope, it forwards
 * all of them unchanged to buildThemeSoundsList, adding that scope as the last argument. Because
 * the class implements (LazyListScope) -> Unit, it can be passed anywhere that list-content
 * function type is expected.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundSettings
import kotlinx.coroutines.CoroutineScope

internal class ThemeSoundsListBuilder(
	private val installedPacks: List<InstalledSoundPack>,
	private val storePacks: List<*>,
	private val soundStore: SoundStoreState,
	private val scope: CoroutineScope,
	private val settings: State<SoundSettings>,
	private val volume: MutableFloatState,
	private val volumeFocus: FocusRequester,
	private val progress: HashMap<String, Float>,
	private val deleteTarget: MutableState<InstalledSoundPack?>,
	private val musicVolume: MutableFloatState,
	private val musicVolumeFocus: FocusRequester,
	private val pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
	private val focusRequester: FocusRequester,
	private val pendingInstall: MutableState<String?>,
	private val installing: Set<String>,
	private val onInstalled: (Any?) -> Unit,
	private val context: Context,
) : ((LazyListScope) -> Unit) {
	override fun invoke(listScope: LazyListScope) {
		// Arguments are positional. volume and musicVolume share a type, and so do the three
		// FocusRequesters. If any of them are swapped here, the code still compiles but the wrong
		// state reaches the list.
		buildThemeSoundsList(installedPacks, storePacks, soundStore, scope, settings, volume, volumeFocus, progress, deleteTarget, musicVolume, musicVolumeFocus, pickLauncher, focusRequester, pendingInstall, installing, onInstalled, context, listScope)
	}
}

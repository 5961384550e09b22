/*
 * Adapts a document picker result by passing the stored scope, focus requester, callback, boolean
 * state and context to handlePickedSound.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ThemeSoundsPickCallback(
	private val scope: CoroutineScope,
	private val requester: FocusRequester,
	private val `function`: (Any?) -> Unit,
	private val state: MutableState<Boolean>,
	private val context: Context,
) : ((Uri?) -> Unit) {
	override fun invoke(uri: Uri?) {
		// A null uri is forwarded as is.
		handlePickedSound(scope, requester, function, state, context, uri)
	}
}

package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run a `SoundPackManager.importZip(uri)` call on the IO dispatcher, flip
 * the [importing] flag around it, and post a human-readable message via
 * [onMessage].
 */
internal suspend fun importZipFromUri(
    onMessage: (String) -> Unit,
    importing: MutableState<Boolean>,
    uri: Uri,
    ctx: Context,
) {
    // Set before switching dispatchers, so the importing state shows for the whole import.
    importing.value = true
    // Reading the zip runs on IO so the caller's thread is not blocked.
    val installed = withContext(Dispatchers.IO) {
        importZipPack(uri)
    }
    importing.value = false
    onMessage(installedText(ctx, installed))
}

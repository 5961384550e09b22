/*
 * Turns nine captured dialog values into a (Uri?) -> Unit callback that passes them and the
 * received uri to handlePickedImage. The fields match NexusModsDialogLambda11; only the target
 * differs.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogLambda13(
    private val pickerState: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sizeState: MutableLongState,
    private val item: LibraryItem,
    private val busyState: MutableState<Boolean>,
    private val dao: ModDao,
    private val messageState: MutableState<String?>,
    private val progressState: MutableState<String?>,
) : (Uri?) -> Unit {
    /**
     * A null uri passes through unchanged. Because sizeState is a shared MutableLongState,
     * anything the callee writes to it is visible to the holder's creator.
     */
    override fun invoke(uri: Uri?) = handlePickedImage(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState, uri)
}

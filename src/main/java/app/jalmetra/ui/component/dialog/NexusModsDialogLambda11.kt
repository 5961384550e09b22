/*
 * Turns nine captured dialog values into a (Uri?) -> Unit callback. Each call hands them, followed
 * by the received uri, to handlePickedModFile.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogLambda11(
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
     * A null uri is forwarded unchanged, so no-selection handling belongs to handlePickedModFile.
     * The pickerState and busyState holders share a type, so their positions must match the
     * target's parameters.
     */
    override fun invoke(uri: Uri?) = handlePickedModFile(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState, uri)
}

/*
 * Turns nine captured dialog values into a (List<Uri>?) -> Unit callback for results that hold
 * several items. The values are passed to handleLoadedModList, followed by the received list.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogLambda12(
    private val pickerState: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sizeState: MutableLongState,
    private val item: LibraryItem,
    private val busyState: MutableState<Boolean>,
    private val dao: ModDao,
    private val messageState: MutableState<String?>,
    private val progressState: MutableState<String?>,
) : (List<Uri>?) -> Unit {
    /**
     * A null list and an empty list both reach handleLoadedModList exactly as received. The nine
     * captured values go first and the list goes last, matching the function type's single
     * parameter.
     */
    override fun invoke(uris: List<Uri>?) = handleLoadedModList(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState, uris)
}

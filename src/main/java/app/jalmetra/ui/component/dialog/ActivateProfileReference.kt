/*
 * Wraps a call to activateProfile in an object that can be passed wherever a (ModProfile) -> Unit
 * callback is expected.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class ActivateProfileReference(
    private val scope: CoroutineScope,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val installsDelegate: State<List<ModInstall>>,
) : (ModProfile) -> Unit {
    /**
     * Installs are passed on as the State holder, not its value, so the callee reads the list as
     * it stands when the profile is chosen, not when this object was built.
     */
    override fun invoke(profile: ModProfile) = activateProfile(
        scope = scope,
        dao = dao,
        libraryItem = libraryItem,
        context = context,
        installsDelegate = installsDelegate,
        profile = profile,
    )
}

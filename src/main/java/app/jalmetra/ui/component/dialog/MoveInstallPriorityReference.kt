/*
 * Packs the arguments of moveInstallPriority into an object usable as a (String, Int) -> Unit
 * callback that takes an install id and a direction.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class MoveInstallPriorityReference(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val installsDelegate: State<List<ModInstall>>,
) : (String, Int) -> Unit {
    /**
     * activeProfile is a plain value fixed at construction, unlike the installs State. An instance
     * built before the profile changes still passes on the old profile. direction is passed on
     * unchanged.
     */
    override fun invoke(installId: String, direction: Int) = moveInstallPriority(
        scope = scope,
        active = activeProfile,
        dao = dao,
        libraryItem = libraryItem,
        installsDelegate = installsDelegate,
        installId = installId,
        direction = direction,
    )
}

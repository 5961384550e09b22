/*
 * Wraps setProfileInstallEnabled as a (ModInstall, Boolean) -> Unit callback, so a toggle can pass
 * the install and its new enabled flag.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SetProfileInstallEnabledReference(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val gameRootDir: File?,
    private val winePrefix: String,
) : (ModInstall, Boolean) -> Unit {
    /**
     * activeProfile may be null and is passed on as active exactly as captured at construction.
     * gameRootDir may also be null, and winePrefix is passed on unchanged.
     */
    override fun invoke(install: ModInstall, enabled: Boolean) = setProfileInstallEnabled(
        scope = scope,
        active = activeProfile,
        dao = dao,
        libraryItem = libraryItem,
        context = context,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        install = install,
        enabled = enabled,
    )
}

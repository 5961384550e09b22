/*
 * Suspends while passing the given DAO and the library item's app id to
 * ModProfileManager.ensureActiveProfile.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModProfileManager

internal suspend fun ensureActiveModProfile(
    dao: ModDao,
    libraryItem: LibraryItem,
) {
    ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
}

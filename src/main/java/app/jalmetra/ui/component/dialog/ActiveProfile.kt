/*
 * Resolves a library item's active mod profile by passing only its app id to
 * ModProfileManager.ensureActiveProfile.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModProfileManager

internal suspend fun activeProfile(dao: ModDao, libraryItem: LibraryItem): ModProfile = ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)

package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao

// Collection mods are placed just above the highest priority already in the profile.
internal suspend fun collectionPriorityBase(
        dao: ModDao,
        libraryItem: LibraryItem,
        profile: ModProfile,
    ): Int = (dao.getProfileInstallStates(libraryItem.appId, profile.profileId).maxOfOrNull { it.priority } ?: -1) + 1

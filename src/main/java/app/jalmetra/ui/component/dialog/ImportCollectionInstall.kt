/*
 * Looks up the stored install for the given installId through the dao.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao

internal suspend fun ImportCollectionInstall(dao: ModDao, installId: String): ModInstall? =
    dao.getInstall(installId)

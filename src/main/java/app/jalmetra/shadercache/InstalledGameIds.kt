package app.jalmetra.shadercache

import app.jalmetra.db.dao.AppInfoDao

// Ids of all downloaded apps, as strings.
internal suspend fun installedGameIds(appInfoDao: AppInfoDao): List<String> =
    appInfoDao.getAll().filter { it.isDownloaded }.map { it.id.toString() }

package app.jalmetra.service

import android.content.Intent
import android.os.IBinder

import app.jalmetra.db.PluviaDatabase
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * The Steam service: the app's connection to Steam, its licences, app info and depot downloads,
 * kept in the Steam tables of the app's database. It receives the database and those tables'
 * DAOs from the app's graph when it is created.
 */
@AndroidEntryPoint
class SteamService : Hilt_SteamService() {
    @Inject
    lateinit var db: PluviaDatabase

    @Inject
    lateinit var licenseDao: SteamLicenseDao

    @Inject
    lateinit var appDao: SteamAppDao

    @Inject
    lateinit var changeNumbersDao: ChangeNumbersDao

    @Inject
    lateinit var appInfoDao: AppInfoDao

    @Inject
    lateinit var fileChangeListsDao: FileChangeListsDao

    @Inject
    lateinit var steamFileHashCacheDao: SteamFileHashCacheDao

    @Inject
    lateinit var cachedLicenseDao: CachedLicenseDao

    @Inject
    lateinit var encryptedAppTicketDao: EncryptedAppTicketDao

    @Inject
    lateinit var downloadingAppInfoDao: DownloadingAppInfoDao

    @Inject
    lateinit var steamUnlockedBranchDao: SteamUnlockedBranchDao

    // Started, not bound: callers talk to it through its own members.
    override fun onBind(intent: Intent?): IBinder? = null
}

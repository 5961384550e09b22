package app.jalmetra.service

import android.content.Intent
import android.os.IBinder

import app.jalmetra.PrefManager
import app.jalmetra.data.AppInfo
import app.jalmetra.data.SteamApp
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

import `in`.dragonbra.javasteam.types.SteamID

import java.io.File
import javax.inject.Inject

import kotlinx.coroutines.runBlocking

/**
 * The Steam service: the app's connection to Steam, its licences, app info and depot downloads,
 * kept in the Steam tables of the app's database. It receives the database and those tables'
 * DAOs from the app's graph when it is created; while it runs, [instance] reaches them from
 * anywhere in the app.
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

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    // Started, not bound: callers talk to it through its own members.
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The running service, or null when it is not running. */
        @Volatile
        var instance: SteamService? = null
            private set

        /** The signed-in Steam account, from its stored 64-bit id; null when no one is signed in. */
        val userSteamId: SteamID?
            get() = PrefManager.steamUserSteamId64.takeIf { it != 0L }?.let { SteamID(it) }

        @Volatile
        private var importingFiles = false

        /** True while the user picks a file to import, so the app leaving for the picker is expected. */
        val isImporting: Boolean get() = importingFiles

        /** Set before a file picker opens for an import, cleared when it answers. */
        fun setImporting(importing: Boolean) {
            importingFiles = importing
        }

        /** The app's install state on this device; null when it was never installed or the service is not running. */
        fun getInstalledApp(appId: Int): AppInfo? =
            runBlocking { instance?.appInfoDao?.getInstalledApp(appId) }

        /**
         * Uninstalls the app from this device: its files, when it was installed to a folder of its
         * own, and its install record. False when the service is not running.
         */
        suspend fun uninstallApp(appId: Int): Boolean {
            val dao = instance?.appInfoDao ?: return false
            dao.getInstalledApp(appId)?.customInstallPath?.takeIf { it.isNotEmpty() }?.let { File(it).deleteRecursively() }
            dao.deleteApp(appId)
            return true
        }

        /** The app's stored product info; null when there is none or the service is not running. */
        fun getAppInfoOf(appId: Int): SteamApp? =
            runBlocking { instance?.appDao?.findApp(appId) }
    }
}

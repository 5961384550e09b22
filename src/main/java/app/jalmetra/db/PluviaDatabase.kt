package app.jalmetra.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import app.jalmetra.data.AmazonGame
import app.jalmetra.data.AppInfo
import app.jalmetra.data.CachedLicense
import app.jalmetra.data.ChangeNumbers
import app.jalmetra.data.DownloadingAppInfo
import app.jalmetra.data.EncryptedAppTicket
import app.jalmetra.data.EpicGame
import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.GOGGame
import app.jalmetra.data.LibraryPlayHistory
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.data.SteamApp
import app.jalmetra.data.SteamFileHashCache
import app.jalmetra.data.SteamLicense
import app.jalmetra.data.SteamUnlockedBranch
import app.jalmetra.data.StoreGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.db.converters.LicenseConverter
import app.jalmetra.db.converters.UserFileInfoListConverter
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.ModDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao
import app.jalmetra.db.dao.StoreGameDao

/**
 * The app's one Room database (schema version 31): Steam licences, apps, tickets and install
 * state; the GOG, Epic, Amazon and other-store libraries; play history; and mods. Its generated
 * side is [PluviaDatabase_Impl].
 */
@Database(
    entities = [
        AppInfo::class,
        CachedLicense::class,
        ChangeNumbers::class,
        EncryptedAppTicket::class,
        FileChangeLists::class,
        LibraryPlayHistory::class,
        SteamApp::class,
        SteamFileHashCache::class,
        SteamLicense::class,
        GOGGame::class,
        EpicGame::class,
        AmazonGame::class,
        DownloadingAppInfo::class,
        SteamUnlockedBranch::class,
        ModInstall::class,
        ModProfile::class,
        ModProfileInstallState::class,
        ModPlacementRecipe::class,
        ModOverwriteManifest::class,
        StoreGame::class,
    ],
    version = 31,
    autoMigrations = [
        AutoMigration(from = 8, to = 9),
        AutoMigration(from = 9, to = 10),
        AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12),
        AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14),
        AutoMigration(from = 14, to = 15),
        AutoMigration(from = 15, to = 16),
        AutoMigration(from = 17, to = 18),
        AutoMigration(from = 18, to = 19),
        AutoMigration(from = 19, to = 20),
        AutoMigration(from = 20, to = 21),
        AutoMigration(from = 21, to = 22),
        AutoMigration(from = 22, to = 23),
        AutoMigration(from = 25, to = 26),
        AutoMigration(from = 27, to = 28),
        AutoMigration(from = 29, to = 30),
        AutoMigration(from = 30, to = 31),
    ],
)
@TypeConverters(LicenseConverter::class, UserFileInfoListConverter::class, GOGConverter::class, AppConverter::class)
abstract class PluviaDatabase : RoomDatabase() {
    abstract fun steamLicenseDao(): SteamLicenseDao

    abstract fun steamAppDao(): SteamAppDao

    abstract fun steamFileHashCacheDao(): SteamFileHashCacheDao

    abstract fun appChangeNumbersDao(): ChangeNumbersDao

    abstract fun appFileChangeListsDao(): FileChangeListsDao

    abstract fun libraryPlayHistoryDao(): LibraryPlayHistoryDao

    abstract fun appInfoDao(): AppInfoDao

    abstract fun cachedLicenseDao(): CachedLicenseDao

    abstract fun encryptedAppTicketDao(): EncryptedAppTicketDao

    abstract fun gogGameDao(): GOGGameDao

    abstract fun epicGameDao(): EpicGameDao

    abstract fun amazonGameDao(): AmazonGameDao

    abstract fun storeGameDao(): StoreGameDao

    abstract fun downloadingAppInfoDao(): DownloadingAppInfoDao

    abstract fun steamUnlockedBranchDao(): SteamUnlockedBranchDao

    abstract fun modDao(): ModDao
}

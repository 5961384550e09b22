package app.jalmetra.di

import android.content.Context

import androidx.room.Room

import app.jalmetra.db.PluviaDatabase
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

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Provides the app's Room database, opened once per process from the application context, and
 * each of its DAOs as a singleton taken from that one database.
 */
@Module
@InstallIn(SingletonComponent::class)
class DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): PluviaDatabase =
        Room.databaseBuilder(context, PluviaDatabase::class.java, DATABASE_NAME).build()

    @Provides
    @Singleton
    fun provideGOGGameDao(db: PluviaDatabase): GOGGameDao = db.gogGameDao()

    @Provides
    @Singleton
    fun provideAmazonGameDao(db: PluviaDatabase): AmazonGameDao = db.amazonGameDao()

    @Provides
    @Singleton
    fun provideAppInfoDao(db: PluviaDatabase): AppInfoDao = db.appInfoDao()

    @Provides
    @Singleton
    fun provideEpicGameDao(db: PluviaDatabase): EpicGameDao = db.epicGameDao()

    @Provides
    @Singleton
    fun provideModDao(db: PluviaDatabase): ModDao = db.modDao()

    @Provides
    @Singleton
    fun provideStoreGameDao(db: PluviaDatabase): StoreGameDao = db.storeGameDao()

    @Provides
    @Singleton
    fun provideSteamAppDao(db: PluviaDatabase): SteamAppDao = db.steamAppDao()

    @Provides
    @Singleton
    fun provideLibraryPlayHistoryDao(db: PluviaDatabase): LibraryPlayHistoryDao = db.libraryPlayHistoryDao()

    @Provides
    @Singleton
    fun provideSteamLicenseDao(db: PluviaDatabase): SteamLicenseDao = db.steamLicenseDao()

    @Provides
    @Singleton
    fun provideAppChangeNumbersDao(db: PluviaDatabase): ChangeNumbersDao = db.appChangeNumbersDao()

    @Provides
    @Singleton
    fun provideAppFileChangeListsDao(db: PluviaDatabase): FileChangeListsDao = db.appFileChangeListsDao()

    @Provides
    @Singleton
    fun provideSteamFileHashCacheDao(db: PluviaDatabase): SteamFileHashCacheDao = db.steamFileHashCacheDao()

    @Provides
    @Singleton
    fun provideCachedLicenseDao(db: PluviaDatabase): CachedLicenseDao = db.cachedLicenseDao()

    @Provides
    @Singleton
    fun provideEncryptedAppTicketDao(db: PluviaDatabase): EncryptedAppTicketDao = db.encryptedAppTicketDao()

    @Provides
    @Singleton
    fun provideDownloadingAppInfoDao(db: PluviaDatabase): DownloadingAppInfoDao = db.downloadingAppInfoDao()

    @Provides
    @Singleton
    fun provideSteamUnlockedBranchDao(db: PluviaDatabase): SteamUnlockedBranchDao = db.steamUnlockedBranchDao()

    companion object {
        /** File name of the database in the app's databases folder. */
        const val DATABASE_NAME = "pluvia.db"
    }
}

package app.jalmetra.service;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.CachedLicenseDao;
import app.jalmetra.db.dao.ChangeNumbersDao;
import app.jalmetra.db.dao.DownloadingAppInfoDao;
import app.jalmetra.db.dao.EncryptedAppTicketDao;
import app.jalmetra.db.dao.FileChangeListsDao;
import app.jalmetra.db.dao.SteamAppDao;
import app.jalmetra.db.dao.SteamFileHashCacheDao;
import app.jalmetra.db.dao.SteamLicenseDao;
import app.jalmetra.db.dao.SteamUnlockedBranchDao;

public abstract class SteamService_MembersInjector {
    /**
     * Each method writes its field directly, so the injected fields must stay visible to this
     * package and cannot be private.
     */
    public static void injectDb(SteamService instance, PluviaDatabase db) {
        instance.db = db;
    }

    public static void injectLicenseDao(SteamService instance, SteamLicenseDao licenseDao) {
        instance.licenseDao = licenseDao;
    }

    public static void injectAppDao(SteamService instance, SteamAppDao appDao) {
        instance.appDao = appDao;
    }

    public static void injectChangeNumbersDao(SteamService instance, ChangeNumbersDao changeNumbersDao) {
        instance.changeNumbersDao = changeNumbersDao;
    }

    public static void injectAppInfoDao(SteamService instance, AppInfoDao appInfoDao) {
        instance.appInfoDao = appInfoDao;
    }

    public static void injectFileChangeListsDao(SteamService instance, FileChangeListsDao fileChangeListsDao) {
        instance.fileChangeListsDao = fileChangeListsDao;
    }

    public static void injectSteamFileHashCacheDao(SteamService instance, SteamFileHashCacheDao steamFileHashCacheDao) {
        instance.steamFileHashCacheDao = steamFileHashCacheDao;
    }

    public static void injectCachedLicenseDao(SteamService instance, CachedLicenseDao cachedLicenseDao) {
        instance.cachedLicenseDao = cachedLicenseDao;
    }

    public static void injectEncryptedAppTicketDao(SteamService instance, EncryptedAppTicketDao encryptedAppTicketDao) {
        instance.encryptedAppTicketDao = encryptedAppTicketDao;
    }

    public static void injectDownloadingAppInfoDao(SteamService instance, DownloadingAppInfoDao downloadingAppInfoDao) {
        instance.downloadingAppInfoDao = downloadingAppInfoDao;
    }

    public static void injectSteamUnlockedBranchDao(SteamService instance, SteamUnlockedBranchDao steamUnlockedBranchDao) {
        instance.steamUnlockedBranchDao = steamUnlockedBranchDao;
    }
}

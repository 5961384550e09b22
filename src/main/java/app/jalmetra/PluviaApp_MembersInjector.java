package app.jalmetra;

import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;

public abstract class PluviaApp_MembersInjector {
    /**
     * Each method writes its field directly, so the injected fields must stay visible to this
     * package and cannot be private.
     */
    public static void injectGogGameDao(PluviaApp instance, GOGGameDao gogGameDao) {
        instance.gogGameDao = gogGameDao;
    }

    public static void injectAmazonGameDao(PluviaApp instance, AmazonGameDao amazonGameDao) {
        instance.amazonGameDao = amazonGameDao;
    }

    public static void injectAppInfoDao(PluviaApp instance, AppInfoDao appInfoDao) {
        instance.appInfoDao = appInfoDao;
    }

    public static void injectEpicGameDao(PluviaApp instance, EpicGameDao epicGameDao) {
        instance.epicGameDao = epicGameDao;
    }
}

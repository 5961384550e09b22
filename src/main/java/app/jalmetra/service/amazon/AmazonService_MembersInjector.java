package app.jalmetra.service.amazon;

import app.jalmetra.service.NotificationHelper;

public abstract class AmazonService_MembersInjector {
    /**
     * Each method writes its field directly, so the injected fields must stay visible to this
     * package and cannot be private.
     */
    public static void injectNotificationHelper(AmazonService instance, NotificationHelper notificationHelper) {
        instance.notificationHelper = notificationHelper;
    }

    public static void injectAmazonManager(AmazonService instance, AmazonManager amazonManager) {
        instance.amazonManager = amazonManager;
    }

    public static void injectAmazonDownloadManager(AmazonService instance, AmazonDownloadManager amazonDownloadManager) {
        instance.amazonDownloadManager = amazonDownloadManager;
    }
}

/*
 * Static helper that places a NotificationHelper into a StoreDownloadService by writing the
 * service's field directly.
 */
package app.jalmetra.service.store;

import app.jalmetra.service.NotificationHelper;

public abstract class StoreDownloadService_MembersInjector {
    /**
     * Plain assignment with no check, so a null helper is stored as is, and any earlier value is
     * replaced.
     */
    public static void injectNotificationHelper(StoreDownloadService instance,
                                                NotificationHelper notificationHelper) {
        instance.notificationHelper = notificationHelper;
    }
}

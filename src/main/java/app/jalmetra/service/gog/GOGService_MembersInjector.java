package app.jalmetra.service.gog;

public abstract class GOGService_MembersInjector {
    /**
     * Each method writes its field directly, so the injected fields must stay visible to this
     * package and cannot be private.
     */
    public static void injectGogManager(GOGService instance, GOGManager gogManager) {
        instance.gogManager = gogManager;
    }

    public static void injectGogDownloadManager(GOGService instance, GOGDownloadManager gogDownloadManager) {
        instance.gogDownloadManager = gogDownloadManager;
    }
}

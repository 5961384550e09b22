package app.jalmetra.service.epic;

public abstract class EpicService_MembersInjector {
    /**
     * Each method writes its field directly, so the injected fields must stay visible to this
     * package and cannot be private.
     */
    public static void injectEpicManager(EpicService instance, EpicManager epicManager) {
        instance.epicManager = epicManager;
    }

    public static void injectEpicDownloadManager(EpicService instance, EpicDownloadManager epicDownloadManager) {
        instance.epicDownloadManager = epicDownloadManager;
    }

    public static void injectEpicOverlayManager(EpicService instance, EpicOverlayManager epicOverlayManager) {
        instance.epicOverlayManager = epicOverlayManager;
    }
}

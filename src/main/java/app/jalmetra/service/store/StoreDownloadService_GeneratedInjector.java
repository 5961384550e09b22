/*
 * Contract for injecting dependencies into a StoreDownloadService instance passed in by the
 * caller.
 */
package app.jalmetra.service.store;

public interface StoreDownloadService_GeneratedInjector {
    void injectStoreDownloadService(StoreDownloadService storeDownloadService);

}

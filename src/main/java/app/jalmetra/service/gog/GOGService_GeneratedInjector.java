package app.jalmetra.service.gog;

/**
 * Implemented by the dependency component so that it can fill the injected fields of a service instance.
 */
public interface GOGService_GeneratedInjector {
    void injectGOGService(GOGService gOGService);

}

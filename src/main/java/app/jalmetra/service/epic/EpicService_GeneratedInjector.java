package app.jalmetra.service.epic;

/**
 * Implemented by the dependency component so that it can fill the injected fields of a service instance.
 */
public interface EpicService_GeneratedInjector {
    void injectEpicService(EpicService epicService);

}

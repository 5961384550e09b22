package app.jalmetra.service;

/**
 * Implemented by the dependency component so that it can fill the injected fields of a service instance.
 */
public interface SteamService_GeneratedInjector {
    void injectSteamService(SteamService steamService);

}

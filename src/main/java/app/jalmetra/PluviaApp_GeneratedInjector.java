package app.jalmetra;

/**
 * Implemented by the dependency component so that it can fill the injected fields of the application instance.
 */
public interface PluviaApp_GeneratedInjector {
    void injectPluviaApp(PluviaApp pluviaApp);

}

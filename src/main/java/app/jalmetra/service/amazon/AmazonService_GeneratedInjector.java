package app.jalmetra.service.amazon;

/**
 * Implemented by the dependency component so that it can fill the injected fields of a service instance.
 */
public interface AmazonService_GeneratedInjector {
    void injectAmazonService(AmazonService amazonService);

}

package app.jalmetra;

/**
 * Implemented by the dependency component so that it can fill the injected fields of an activity instance.
 */
public interface MainActivity_GeneratedInjector {
    void injectMainActivity(MainActivity mainActivity);

}

package app.jalmetra.html5.host;

import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;
import javax.annotation.processing.Generated;

/**
 * The map key of {@link WebViewScreenViewModel} held as its class name, so the map is built without loading the
 * class.
 */
@IdentifierNameString
@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
public final class WebViewScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.jalmetra.html5.host.WebViewScreenViewModel";

  @KeepFieldType
  WebViewScreenViewModel keepFieldType;
}

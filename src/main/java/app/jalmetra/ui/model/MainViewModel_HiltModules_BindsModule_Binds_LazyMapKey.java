package app.jalmetra.ui.model;

import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;
import javax.annotation.processing.Generated;

/**
 * The map key of {@link MainViewModel} held as its class name, so the map is built without loading the
 * class.
 */
@IdentifierNameString
@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "app.jalmetra.ui.model.MainViewModel";

  @KeepFieldType
  MainViewModel keepFieldType;
}

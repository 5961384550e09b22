package app.jalmetra.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.annotation.processing.Generated;

/**
 * Dagger's factory for {@link AppThemeModule#provideAppTheme}: the module needs nothing else.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata()
@DaggerGenerated
@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class AppThemeModule_ProvideAppThemeFactory implements Factory<IAppTheme> {
  private final AppThemeModule module;

  public AppThemeModule_ProvideAppThemeFactory(AppThemeModule module) {
    this.module = module;
  }

  @Override
  public IAppTheme get() {
    return provideAppTheme(module);
  }

  public static AppThemeModule_ProvideAppThemeFactory create(AppThemeModule module) {
    return new AppThemeModule_ProvideAppThemeFactory(module);
  }

  public static IAppTheme provideAppTheme(AppThemeModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideAppTheme());
  }
}

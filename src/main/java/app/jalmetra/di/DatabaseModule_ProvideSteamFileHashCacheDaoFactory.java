package app.jalmetra.di;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.SteamFileHashCacheDao;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.annotation.processing.Generated;

/**
 * Dagger's factory for {@link DatabaseModule#provideSteamFileHashCacheDao}: takes the DAO from the database.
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
public final class DatabaseModule_ProvideSteamFileHashCacheDaoFactory implements Factory<SteamFileHashCacheDao> {
  private final DatabaseModule module;

  private final Provider<PluviaDatabase> dbProvider;

  public DatabaseModule_ProvideSteamFileHashCacheDaoFactory(DatabaseModule module, Provider<PluviaDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public SteamFileHashCacheDao get() {
    return provideSteamFileHashCacheDao(module, dbProvider.get());
  }

  public static DatabaseModule_ProvideSteamFileHashCacheDaoFactory create(DatabaseModule module,
      javax.inject.Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideSteamFileHashCacheDaoFactory(module, Providers.asDaggerProvider(dbProvider));
  }

  public static DatabaseModule_ProvideSteamFileHashCacheDaoFactory create(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideSteamFileHashCacheDaoFactory(module, dbProvider);
  }

  public static SteamFileHashCacheDao provideSteamFileHashCacheDao(DatabaseModule instance, PluviaDatabase db) {
    return Preconditions.checkNotNullFromProvides(instance.provideSteamFileHashCacheDao(db));
  }
}

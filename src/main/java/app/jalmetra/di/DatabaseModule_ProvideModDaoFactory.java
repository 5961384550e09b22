package app.jalmetra.di;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.ModDao;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.annotation.processing.Generated;

/**
 * Dagger's factory for {@link DatabaseModule#provideModDao}: takes the DAO from the database.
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
public final class DatabaseModule_ProvideModDaoFactory implements Factory<ModDao> {
  private final DatabaseModule module;

  private final Provider<PluviaDatabase> dbProvider;

  public DatabaseModule_ProvideModDaoFactory(DatabaseModule module, Provider<PluviaDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public ModDao get() {
    return provideModDao(module, dbProvider.get());
  }

  public static DatabaseModule_ProvideModDaoFactory create(DatabaseModule module,
      javax.inject.Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideModDaoFactory(module, Providers.asDaggerProvider(dbProvider));
  }

  public static DatabaseModule_ProvideModDaoFactory create(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideModDaoFactory(module, dbProvider);
  }

  public static ModDao provideModDao(DatabaseModule instance, PluviaDatabase db) {
    return Preconditions.checkNotNullFromProvides(instance.provideModDao(db));
  }
}

package app.jalmetra.di;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.LibraryPlayHistoryDao;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.annotation.processing.Generated;

/**
 * Dagger's factory for {@link DatabaseModule#provideLibraryPlayHistoryDao}: takes the DAO from the database.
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
public final class DatabaseModule_ProvideLibraryPlayHistoryDaoFactory implements Factory<LibraryPlayHistoryDao> {
  private final DatabaseModule module;

  private final Provider<PluviaDatabase> dbProvider;

  public DatabaseModule_ProvideLibraryPlayHistoryDaoFactory(DatabaseModule module, Provider<PluviaDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public LibraryPlayHistoryDao get() {
    return provideLibraryPlayHistoryDao(module, dbProvider.get());
  }

  public static DatabaseModule_ProvideLibraryPlayHistoryDaoFactory create(DatabaseModule module,
      javax.inject.Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideLibraryPlayHistoryDaoFactory(module, Providers.asDaggerProvider(dbProvider));
  }

  public static DatabaseModule_ProvideLibraryPlayHistoryDaoFactory create(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideLibraryPlayHistoryDaoFactory(module, dbProvider);
  }

  public static LibraryPlayHistoryDao provideLibraryPlayHistoryDao(DatabaseModule instance, PluviaDatabase db) {
    return Preconditions.checkNotNullFromProvides(instance.provideLibraryPlayHistoryDao(db));
  }
}

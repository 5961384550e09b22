package app.jalmetra.di;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.DownloadingAppInfoDao;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.annotation.processing.Generated;

/**
 * Dagger's factory for {@link DatabaseModule#provideDownloadingAppInfoDao}: takes the DAO from the database.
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
public final class DatabaseModule_ProvideDownloadingAppInfoDaoFactory implements Factory<DownloadingAppInfoDao> {
  private final DatabaseModule module;

  private final Provider<PluviaDatabase> dbProvider;

  public DatabaseModule_ProvideDownloadingAppInfoDaoFactory(DatabaseModule module, Provider<PluviaDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public DownloadingAppInfoDao get() {
    return provideDownloadingAppInfoDao(module, dbProvider.get());
  }

  public static DatabaseModule_ProvideDownloadingAppInfoDaoFactory create(DatabaseModule module,
      javax.inject.Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideDownloadingAppInfoDaoFactory(module, Providers.asDaggerProvider(dbProvider));
  }

  public static DatabaseModule_ProvideDownloadingAppInfoDaoFactory create(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideDownloadingAppInfoDaoFactory(module, dbProvider);
  }

  public static DownloadingAppInfoDao provideDownloadingAppInfoDao(DatabaseModule instance, PluviaDatabase db) {
    return Preconditions.checkNotNullFromProvides(instance.provideDownloadingAppInfoDao(db));
  }
}

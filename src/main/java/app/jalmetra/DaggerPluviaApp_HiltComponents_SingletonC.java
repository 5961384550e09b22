/*
 * Builds and wires the application's object graph: a root component holds one lazily created
 * instance of the database, of every DAO drawn from it, of the store managers and of the HTML5
 * helpers. Child components for retained activity state, activities, view models and services
 * reach back into that root for those shared objects. Creation goes through a builder that needs
 * the application context module, and the root's constructor assigns all of its providers before
 * anything is fetched. Each provider resolves its object on first get() through a switch on an
 * integer id, so dependencies are pulled in on demand: a GOG manager first pulls its DAO, which
 * first pulls the database. View models are created fresh on each request, while root-level
 * objects are cached for the life of the root.
 */
package app.jalmetra;

import android.app.Activity;
import android.app.Service;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.CachedLicenseDao;
import app.jalmetra.db.dao.ChangeNumbersDao;
import app.jalmetra.db.dao.DownloadingAppInfoDao;
import app.jalmetra.db.dao.EncryptedAppTicketDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.FileChangeListsDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.LibraryPlayHistoryDao;
import app.jalmetra.db.dao.ModDao;
import app.jalmetra.db.dao.SteamAppDao;
import app.jalmetra.db.dao.SteamFileHashCacheDao;
import app.jalmetra.db.dao.SteamLicenseDao;
import app.jalmetra.db.dao.SteamUnlockedBranchDao;
import app.jalmetra.db.dao.StoreGameDao;
import app.jalmetra.di.AppThemeModule;
import app.jalmetra.di.AppThemeModule_ProvideAppThemeFactory;
import app.jalmetra.di.DatabaseModule;
import app.jalmetra.di.DatabaseModule_ProvideAmazonGameDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideAppChangeNumbersDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideAppFileChangeListsDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideAppInfoDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideCachedLicenseDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideDatabaseFactory;
import app.jalmetra.di.DatabaseModule_ProvideDownloadingAppInfoDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideEncryptedAppTicketDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideEpicGameDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideGOGGameDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideLibraryPlayHistoryDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideModDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideSteamAppDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideSteamFileHashCacheDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideSteamLicenseDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideSteamUnlockedBranchDaoFactory;
import app.jalmetra.di.DatabaseModule_ProvideStoreGameDaoFactory;
import app.jalmetra.di.IAppTheme;
import app.jalmetra.html5.host.WebViewScreenViewModel;
import app.jalmetra.html5.host.WebViewScreenViewModel_HiltModules;
import app.jalmetra.html5.host.WebViewScreenViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.html5.host.WebViewScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.jalmetra.html5.savesync.Html5SaveSyncService;
import app.jalmetra.html5.shim.Html5DiagnosticBridge;
import app.jalmetra.service.NotificationHelper;
import app.jalmetra.service.SteamService;
import app.jalmetra.service.SteamService_MembersInjector;
import app.jalmetra.service.amazon.AmazonDownloadManager;
import app.jalmetra.service.amazon.AmazonManager;
import app.jalmetra.service.amazon.AmazonService;
import app.jalmetra.service.amazon.AmazonService_MembersInjector;
import app.jalmetra.service.epic.EpicDownloadManager;
import app.jalmetra.service.epic.EpicManager;
import app.jalmetra.service.epic.EpicOverlayManager;
import app.jalmetra.service.epic.EpicService;
import app.jalmetra.service.epic.EpicService_MembersInjector;
import app.jalmetra.service.gog.GOGDownloadManager;
import app.jalmetra.service.gog.GOGManager;
import app.jalmetra.service.gog.GOGService;
import app.jalmetra.service.gog.GOGService_MembersInjector;
import app.jalmetra.service.gog.api.GOGApiClient;
import app.jalmetra.service.gog.api.GOGManifestParser;
import app.jalmetra.service.store.StoreDownloadService;
import app.jalmetra.service.store.StoreDownloadService_MembersInjector;
import app.jalmetra.ui.model.DownloadsViewModel;
import app.jalmetra.ui.model.DownloadsViewModel_HiltModules;
import app.jalmetra.ui.model.DownloadsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.ui.model.DownloadsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.jalmetra.ui.model.GogRecommendationsViewModel;
import app.jalmetra.ui.model.GogRecommendationsViewModel_HiltModules;
import app.jalmetra.ui.model.GogRecommendationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.ui.model.GogRecommendationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.jalmetra.ui.model.LibraryViewModel;
import app.jalmetra.ui.model.LibraryViewModel_HiltModules;
import app.jalmetra.ui.model.LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.ui.model.LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.jalmetra.ui.model.MainViewModel;
import app.jalmetra.ui.model.MainViewModel_HiltModules;
import app.jalmetra.ui.model.MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.ui.model.MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.jalmetra.ui.screen.support.SupportViewModel;
import app.jalmetra.ui.screen.support.SupportViewModel_HiltModules;
import app.jalmetra.ui.screen.support.SupportViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.jalmetra.ui.screen.support.SupportViewModel_HiltModules_KeyModule_Provide_LazyMapKey;

import com.google.common.collect.ImmutableMap;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

/**
 * Entry point to the object graph: callers get a Builder from builder(), supply the application
 * context module, and call build() to obtain the root component that every child component below
 * refers back to.
 */
public abstract class DaggerPluviaApp_HiltComponents_SingletonC {
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the modules the root component needs; only the application context module can be set
   * from outside, and the other two are created inside build() when still null.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private DatabaseModule databaseModule;

    private AppThemeModule appThemeModule;

    private Builder() {
    }

    /**
     * Required before build(); a null argument is rejected right here by checkNotNull rather than
     * failing later when the context is first needed.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Fills in defaults and checks requirements before constructing the root. Calling build()
     * twice yields two independent roots, each with its own database instance and its own cached
     * managers, so sharing objects across the app depends on using a single root.
     */
    public PluviaApp_HiltComponents.SingletonC build() {
      if(appThemeModule == null) {
      this.appThemeModule = new AppThemeModule();
      }
      // Throws if applicationContextModule(...) was never called; the database, several managers
      // and all the view models take the application context from this module, so almost nothing
      // could be built without it.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      if(databaseModule == null) {
      this.databaseModule = new DatabaseModule();
      }
      return new SingletonCImpl(appThemeModule, applicationContextModule, databaseModule);
    }
  }

  /**
   * Root component: it owns one cached provider per shared binding and hands those instances out
   * through its accessor methods, through member injection of the application object and through
   * the child component builders, each of which receives this instance so it reaches the same
   * objects.
   */
  private static final class SingletonCImpl extends PluviaApp_HiltComponents.SingletonC {
    private final DatabaseModule databaseModule;

    private final ApplicationContextModule applicationContextModule;

    private final AppThemeModule appThemeModule;

    /**
     * Self reference passed to every SwitchingProvider and child builder; it names the same object
     * as this, which lets the nested static classes read the module fields and the sibling
     * providers.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Every provider field stays null until initialize runs in the constructor;
     * SwitchingProvider.get() reads sibling fields such as this one, so all of them must be
     * assigned before any object is requested.
     */
    private Provider<PluviaDatabase> provideDatabaseProvider;

    private Provider<GOGGameDao> provideGOGGameDaoProvider;

    private Provider<AmazonGameDao> provideAmazonGameDaoProvider;

    private Provider<AppInfoDao> provideAppInfoDaoProvider;

    private Provider<EpicGameDao> provideEpicGameDaoProvider;

    private Provider<GOGManager> gOGManagerProvider;

    private Provider<EpicManager> epicManagerProvider;

    private Provider<ModDao> provideModDaoProvider;

    private Provider<StoreGameDao> provideStoreGameDaoProvider;

    private Provider<SteamAppDao> provideSteamAppDaoProvider;

    private Provider<Html5SaveSyncService> html5SaveSyncServiceProvider;

    private Provider<LibraryPlayHistoryDao> provideLibraryPlayHistoryDaoProvider;

    private Provider<IAppTheme> provideAppThemeProvider;

    private Provider<Html5DiagnosticBridge> html5DiagnosticBridgeProvider;

    private Provider<SteamLicenseDao> provideSteamLicenseDaoProvider;

    private Provider<ChangeNumbersDao> provideAppChangeNumbersDaoProvider;

    private Provider<FileChangeListsDao> provideAppFileChangeListsDaoProvider;

    private Provider<SteamFileHashCacheDao> provideSteamFileHashCacheDaoProvider;

    private Provider<CachedLicenseDao> provideCachedLicenseDaoProvider;

    private Provider<EncryptedAppTicketDao> provideEncryptedAppTicketDaoProvider;

    private Provider<DownloadingAppInfoDao> provideDownloadingAppInfoDaoProvider;

    private Provider<SteamUnlockedBranchDao> provideSteamUnlockedBranchDaoProvider;

    private Provider<AmazonManager> amazonManagerProvider;

    private Provider<AmazonDownloadManager> amazonDownloadManagerProvider;

    private Provider<EpicDownloadManager> epicDownloadManagerProvider;

    private Provider<EpicOverlayManager> epicOverlayManagerProvider;

    private Provider<GOGDownloadManager> gOGDownloadManagerProvider;

    private Provider<GOGManifestParser> gOGManifestParserProvider;

    private Provider<GOGApiClient> gOGApiClientProvider;

    /**
     * Stores the modules first, because SwitchingProvider.get() reads databaseModule,
     * applicationContextModule and appThemeModule from this instance, and only then builds the
     * providers.
     */
    private SingletonCImpl(AppThemeModule appThemeModuleParam,
        ApplicationContextModule applicationContextModuleParam,
        DatabaseModule databaseModuleParam) {
      this.databaseModule = databaseModuleParam;
      this.applicationContextModule = applicationContextModuleParam;
      this.appThemeModule = appThemeModuleParam;
      initialize(appThemeModuleParam, applicationContextModuleParam, databaseModuleParam);

    }

    /**
     * Wraps each SwitchingProvider in DoubleCheck.provider, which creates the object on the first
     * get() and returns that same instance on every later call, with locking so concurrent first
     * calls still yield one object. The integer is the case number in SwitchingProvider.get().
     * Assignment order does not matter here: the SwitchingProvider constructor only stores the id,
     * and sibling fields are read only when get() runs, so the database provider (id 1) can be
     * assigned before the GOG DAO (id 0) without either reading the other yet.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AppThemeModule appThemeModuleParam,
        final ApplicationContextModule applicationContextModuleParam,
        final DatabaseModule databaseModuleParam) {
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<PluviaDatabase>(singletonCImpl, 1));
      this.provideGOGGameDaoProvider = DoubleCheck.provider(new SwitchingProvider<GOGGameDao>(singletonCImpl, 0));
      this.provideAmazonGameDaoProvider = DoubleCheck.provider(new SwitchingProvider<AmazonGameDao>(singletonCImpl, 2));
      this.provideAppInfoDaoProvider = DoubleCheck.provider(new SwitchingProvider<AppInfoDao>(singletonCImpl, 3));
      this.provideEpicGameDaoProvider = DoubleCheck.provider(new SwitchingProvider<EpicGameDao>(singletonCImpl, 4));
      this.gOGManagerProvider = DoubleCheck.provider(new SwitchingProvider<GOGManager>(singletonCImpl, 5));
      this.epicManagerProvider = DoubleCheck.provider(new SwitchingProvider<EpicManager>(singletonCImpl, 6));
      this.provideModDaoProvider = DoubleCheck.provider(new SwitchingProvider<ModDao>(singletonCImpl, 7));
      this.provideStoreGameDaoProvider = DoubleCheck.provider(new SwitchingProvider<StoreGameDao>(singletonCImpl, 8));
      this.provideSteamAppDaoProvider = DoubleCheck.provider(new SwitchingProvider<SteamAppDao>(singletonCImpl, 9));
      this.html5SaveSyncServiceProvider = DoubleCheck.provider(new SwitchingProvider<Html5SaveSyncService>(singletonCImpl, 10));
      this.provideLibraryPlayHistoryDaoProvider = DoubleCheck.provider(new SwitchingProvider<LibraryPlayHistoryDao>(singletonCImpl, 11));
      this.provideAppThemeProvider = DoubleCheck.provider(new SwitchingProvider<IAppTheme>(singletonCImpl, 12));
      this.html5DiagnosticBridgeProvider = DoubleCheck.provider(new SwitchingProvider<Html5DiagnosticBridge>(singletonCImpl, 13));
      this.provideSteamLicenseDaoProvider = DoubleCheck.provider(new SwitchingProvider<SteamLicenseDao>(singletonCImpl, 14));
      this.provideAppChangeNumbersDaoProvider = DoubleCheck.provider(new SwitchingProvider<ChangeNumbersDao>(singletonCImpl, 15));
      this.provideAppFileChangeListsDaoProvider = DoubleCheck.provider(new SwitchingProvider<FileChangeListsDao>(singletonCImpl, 16));
      this.provideSteamFileHashCacheDaoProvider = DoubleCheck.provider(new SwitchingProvider<SteamFileHashCacheDao>(singletonCImpl, 17));
      this.provideCachedLicenseDaoProvider = DoubleCheck.provider(new SwitchingProvider<CachedLicenseDao>(singletonCImpl, 18));
      this.provideEncryptedAppTicketDaoProvider = DoubleCheck.provider(new SwitchingProvider<EncryptedAppTicketDao>(singletonCImpl, 19));
      this.provideDownloadingAppInfoDaoProvider = DoubleCheck.provider(new SwitchingProvider<DownloadingAppInfoDao>(singletonCImpl, 20));
      this.provideSteamUnlockedBranchDaoProvider = DoubleCheck.provider(new SwitchingProvider<SteamUnlockedBranchDao>(singletonCImpl, 21));
      this.amazonManagerProvider = DoubleCheck.provider(new SwitchingProvider<AmazonManager>(singletonCImpl, 22));
      this.amazonDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<AmazonDownloadManager>(singletonCImpl, 23));
      this.epicDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<EpicDownloadManager>(singletonCImpl, 24));
      this.epicOverlayManagerProvider = DoubleCheck.provider(new SwitchingProvider<EpicOverlayManager>(singletonCImpl, 25));
      // The three GOG providers are listed as parser (28), API client (27), then download manager
      // (26). Because construction is deferred to get(), reordering these lines would not change
      // what is built.
      this.gOGManifestParserProvider = DoubleCheck.provider(new SwitchingProvider<GOGManifestParser>(singletonCImpl, 28));
      this.gOGApiClientProvider = DoubleCheck.provider(new SwitchingProvider<GOGApiClient>(singletonCImpl, 27));
      this.gOGDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<GOGDownloadManager>(singletonCImpl, 26));
    }

    /**
     * Sets four DAO members on the application object. Each comes from its cached provider, so the
     * application holds the same DAO instances that view models and services later receive.
     */
    @Override
    public void injectPluviaApp(PluviaApp pluviaApp) {
      injectPluviaApp2(pluviaApp);
    }

    /**
     * Each call returns a new builder bound to this root, so every retained activity component
     * shares this root's singletons.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Same pattern for services: a fresh builder on each call, each one tied to this root.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Each accessor below returns the cached instance from its provider, and the first call builds
     * it along with any dependency not yet built. For example, gogManager() runs case 5, which
     * calls provideGOGGameDaoProvider.get() (case 0), which calls provideDatabaseProvider.get()
     * (case 1) to open the database; a later epicGameDao() call then reuses that same database.
     */
    @Override
    public GOGManager gogManager() {
      return gOGManagerProvider.get();
    }

    @Override
    public EpicManager epicManager() {
      return epicManagerProvider.get();
    }

    @Override
    public ModDao modDao() {
      return provideModDaoProvider.get();
    }

    /**
     * Returns the one database instance that every DAO provider is built from.
     */
    @Override
    public PluviaDatabase database() {
      return provideDatabaseProvider.get();
    }

    @Override
    public AmazonGameDao amazonGameDao() {
      return provideAmazonGameDaoProvider.get();
    }

    @Override
    public StoreGameDao storeGameDao() {
      return provideStoreGameDaoProvider.get();
    }

    @Override
    public SteamAppDao steamAppDao() {
      return provideSteamAppDaoProvider.get();
    }

    @Override
    public EpicGameDao epicGameDao() {
      return provideEpicGameDaoProvider.get();
    }

    @Override
    public GOGGameDao gogGameDao() {
      return provideGOGGameDaoProvider.get();
    }

    @Override
    public AppInfoDao appInfoDao() {
      return provideAppInfoDaoProvider.get();
    }

    /**
     * Shares one Html5SaveSyncService; WebViewScreenViewModel gets this same instance through case
     * 10.
     */
    @Override
    public Html5SaveSyncService html5SaveSyncService() {
      return html5SaveSyncServiceProvider.get();
    }

    /**
     * Performs the member injection for injectPluviaApp and returns the instance it was given.
     * Fetching the GOG DAO first opens the database if needed, so the remaining three calls find
     * it cached.
     */
    private PluviaApp injectPluviaApp2(PluviaApp instance) {
      PluviaApp_MembersInjector.injectGogGameDao(instance, provideGOGGameDaoProvider.get());
      PluviaApp_MembersInjector.injectAmazonGameDao(instance, provideAmazonGameDaoProvider.get());
      PluviaApp_MembersInjector.injectAppInfoDao(instance, provideAppInfoDaoProvider.get());
      PluviaApp_MembersInjector.injectEpicGameDao(instance, provideEpicGameDaoProvider.get());
      return instance;
    }

    /**
     * Maps an integer id to the code that builds one binding. Every instance of this class is
     * wrapped by DoubleCheck in initialize, so each case runs once per root; the switch itself
     * does no caching.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case pulls its dependencies through the root's providers instead of constructing
        // them, so shared objects stay single. Cases that need a context call provideContext on
        // the application context module each time.
        switch (id) {
          case 0: // app.jalmetra.db.dao.GOGGameDao 
          // DAO cases call a DatabaseModule factory with the cached database, so every DAO from
          // this switch is obtained from the same PluviaDatabase.
          return (T) DatabaseModule_ProvideGOGGameDaoFactory.provideGOGGameDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 1: // app.jalmetra.db.PluviaDatabase 
          // Opens the database from the application context. This is the only case that builds
          // PluviaDatabase, and all DAO cases depend on it.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(singletonCImpl.databaseModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // app.jalmetra.db.dao.AmazonGameDao 
          return (T) DatabaseModule_ProvideAmazonGameDaoFactory.provideAmazonGameDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 3: // app.jalmetra.db.dao.AppInfoDao 
          return (T) DatabaseModule_ProvideAppInfoDaoFactory.provideAppInfoDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 4: // app.jalmetra.db.dao.EpicGameDao 
          return (T) DatabaseModule_ProvideEpicGameDaoFactory.provideEpicGameDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 5: // app.jalmetra.service.gog.GOGManager 
          // GOGManager depends on the GOG DAO (case 0), so requesting it first may open the
          // database.
          return (T) new GOGManager(singletonCImpl.provideGOGGameDaoProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // app.jalmetra.service.epic.EpicManager 
          return (T) new EpicManager(singletonCImpl.provideEpicGameDaoProvider.get());

          case 7: // app.jalmetra.db.dao.ModDao 
          return (T) DatabaseModule_ProvideModDaoFactory.provideModDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 8: // app.jalmetra.db.dao.StoreGameDao 
          return (T) DatabaseModule_ProvideStoreGameDaoFactory.provideStoreGameDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 9: // app.jalmetra.db.dao.SteamAppDao 
          return (T) DatabaseModule_ProvideSteamAppDaoFactory.provideSteamAppDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 10: // app.jalmetra.html5.savesync.Html5SaveSyncService 
          // Html5SaveSyncService, like Html5DiagnosticBridge in case 13, needs only the context,
          // so creating it never opens the database.
          return (T) new Html5SaveSyncService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // app.jalmetra.db.dao.LibraryPlayHistoryDao 
          return (T) DatabaseModule_ProvideLibraryPlayHistoryDaoFactory.provideLibraryPlayHistoryDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 12: // app.jalmetra.di.IAppTheme 
          // The theme depends only on its module, not on the context or the database.
          return (T) AppThemeModule_ProvideAppThemeFactory.provideAppTheme(singletonCImpl.appThemeModule);

          case 13: // app.jalmetra.html5.shim.Html5DiagnosticBridge 
          return (T) new Html5DiagnosticBridge(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // app.jalmetra.db.dao.SteamLicenseDao 
          return (T) DatabaseModule_ProvideSteamLicenseDaoFactory.provideSteamLicenseDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 15: // app.jalmetra.db.dao.ChangeNumbersDao 
          return (T) DatabaseModule_ProvideAppChangeNumbersDaoFactory.provideAppChangeNumbersDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 16: // app.jalmetra.db.dao.FileChangeListsDao 
          return (T) DatabaseModule_ProvideAppFileChangeListsDaoFactory.provideAppFileChangeListsDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 17: // app.jalmetra.db.dao.SteamFileHashCacheDao 
          return (T) DatabaseModule_ProvideSteamFileHashCacheDaoFactory.provideSteamFileHashCacheDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 18: // app.jalmetra.db.dao.CachedLicenseDao 
          return (T) DatabaseModule_ProvideCachedLicenseDaoFactory.provideCachedLicenseDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 19: // app.jalmetra.db.dao.EncryptedAppTicketDao 
          return (T) DatabaseModule_ProvideEncryptedAppTicketDaoFactory.provideEncryptedAppTicketDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 20: // app.jalmetra.db.dao.DownloadingAppInfoDao 
          return (T) DatabaseModule_ProvideDownloadingAppInfoDaoFactory.provideDownloadingAppInfoDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 21: // app.jalmetra.db.dao.SteamUnlockedBranchDao 
          return (T) DatabaseModule_ProvideSteamUnlockedBranchDaoFactory.provideSteamUnlockedBranchDao(singletonCImpl.databaseModule, singletonCImpl.provideDatabaseProvider.get());

          case 22: // app.jalmetra.service.amazon.AmazonManager 
          return (T) new AmazonManager(singletonCImpl.provideAmazonGameDaoProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 23: // app.jalmetra.service.amazon.AmazonDownloadManager 
          // AmazonDownloadManager receives the same AmazonManager that AmazonService is injected
          // with, since both come from amazonManagerProvider.
          return (T) new AmazonDownloadManager(singletonCImpl.amazonManagerProvider.get());

          case 24: // app.jalmetra.service.epic.EpicDownloadManager 
          return (T) new EpicDownloadManager(singletonCImpl.epicManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // app.jalmetra.service.epic.EpicOverlayManager 
          // The overlay manager shares both the EpicManager and the EpicDownloadManager instances
          // that EpicService is injected with.
          return (T) new EpicOverlayManager(singletonCImpl.epicManagerProvider.get(), singletonCImpl.epicDownloadManagerProvider.get());

          case 26: // app.jalmetra.service.gog.GOGDownloadManager 
          // Arguments are evaluated left to right: on a first get(), the API client (case 27) is
          // built and itself asks for the parser (case 28). When this case then asks for the
          // parser, DoubleCheck returns the instance the client already holds, so both share one
          // parser. Next, GOGManager runs case 5, and through it cases 0 and 1, if they are not
          // yet cached.
          return (T) new GOGDownloadManager(singletonCImpl.gOGApiClientProvider.get(), singletonCImpl.gOGManifestParserProvider.get(), singletonCImpl.gOGManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 27: // app.jalmetra.service.gog.api.GOGApiClient 
          return (T) new GOGApiClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.gOGManifestParserProvider.get());

          case 28: // app.jalmetra.service.gog.api.GOGManifestParser 
          // The parser has no dependencies, so this case is a plain construction.
          return (T) new GOGManifestParser();

          // Reached only if an id outside 0 to 28 were stored; initialize uses only ids in that
          // range.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for the retained activity component. A SavedStateHandleHolder must be supplied, and
   * build() throws if it was not.
   */
  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Component that outlives a single activity instance; it links its activity builders to the root
   * and keeps one ActivityRetainedLifecycle for its own lifetime.
   */
  private static final class ActivityRetainedCImpl extends PluviaApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;
      initialize(savedStateHandleHolderParam);

    }

    /**
     * Wraps the lifecycle provider in DoubleCheck so that repeated getActivityRetainedLifecycle()
     * calls on this component return one lifecycle object, while each new retained component gets
     * its own.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * Each activity builder carries both this retained component and the root, so view model
     * builders made from that activity end up tied to this retained component.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Switch-based provider for this component's own bindings; only id 0 exists here, and any
     * other id fails with AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for one activity component; the activity is mandatory, and a null one is rejected
   * immediately by checkNotNull.
   */
  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Per-activity component: it supplies the view model key map and the view model component
   * builders, all tied to the retained component it was built from.
   */
  private static final class ActivityCImpl extends PluviaApp_HiltComponents.ActivityC {
    private final ActivityCImpl activityCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    /**
     * Pairs the set of view model classes known to this graph with a fresh view model component
     * builder and hands both to DefaultViewModelFactories.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Lists six view model classes as string class names wrapped by LazyClassKeyMap, which matches
     * them to Class keys by name; each Boolean value comes from that view model's
     * KeyModule.provide(). The same six classes appear in ViewModelCImpl.getHiltViewModelMap,
     * where their providers live, so adding a view model means adding it in both places.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(6).put(DownloadsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DownloadsViewModel_HiltModules.KeyModule.provide()).put(GogRecommendationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GogRecommendationsViewModel_HiltModules.KeyModule.provide()).put(LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LibraryViewModel_HiltModules.KeyModule.provide()).put(MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MainViewModel_HiltModules.KeyModule.provide()).put(SupportViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SupportViewModel_HiltModules.KeyModule.provide()).put(WebViewScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WebViewScreenViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Returns a new builder on every call, so each caller gets a separate view model component.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }
  }

  /**
   * Both the saved state handle and the view model lifecycle are required; build() checks each and
   * throws if either is missing.
   */
  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Null handles are rejected here. This handle becomes the one that MainViewModel and
     * SupportViewModel receive from the built component.
     */
    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Each build() creates a new ViewModelCImpl holding the supplied handle.
     */
    @Override
    public PluviaApp_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builder for a per-service component; the service instance is required, and build() throws if
   * service(...) was not called.
   */
  private static final class ServiceCBuilder implements ServiceComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Per-service component that fills the members of five service types. Apart from
   * NotificationHelper, everything comes from the root's cached providers, so services share
   * managers and DAOs with the view models and the application.
   */
  private static final class ServiceCImpl extends PluviaApp_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    /**
     * Each public inject method delegates to a private helper that sets the members and returns
     * the same instance.
     */
    @Override
    public void injectSteamService(SteamService steamService) {
      injectSteamService2(steamService);
    }

    @Override
    public void injectAmazonService(AmazonService amazonService) {
      injectAmazonService2(amazonService);
    }

    @Override
    public void injectEpicService(EpicService epicService) {
      injectEpicService2(epicService);
    }

    @Override
    public void injectGOGService(GOGService gOGService) {
      injectGOGService2(gOGService);
    }

    @Override
    public void injectStoreDownloadService(StoreDownloadService storeDownloadService) {
      injectStoreDownloadService2(storeDownloadService);
    }

    /**
     * Builds a new NotificationHelper on every call, with no caching. AmazonService and
     * StoreDownloadService therefore each get their own helper, and injecting the same service
     * twice creates a second one.
     */
    private NotificationHelper notificationHelper() {
      return new NotificationHelper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));
    }

    /**
     * SteamService gets the database itself plus ten DAOs; fetching the database first means every
     * DAO provider below finds it already open and cached. The SteamAppDao set here is the same
     * instance that LibraryViewModel and DownloadsViewModel receive.
     */
    private SteamService injectSteamService2(SteamService instance) {
      SteamService_MembersInjector.injectDb(instance, singletonCImpl.provideDatabaseProvider.get());
      SteamService_MembersInjector.injectLicenseDao(instance, singletonCImpl.provideSteamLicenseDaoProvider.get());
      SteamService_MembersInjector.injectAppDao(instance, singletonCImpl.provideSteamAppDaoProvider.get());
      SteamService_MembersInjector.injectChangeNumbersDao(instance, singletonCImpl.provideAppChangeNumbersDaoProvider.get());
      SteamService_MembersInjector.injectAppInfoDao(instance, singletonCImpl.provideAppInfoDaoProvider.get());
      SteamService_MembersInjector.injectFileChangeListsDao(instance, singletonCImpl.provideAppFileChangeListsDaoProvider.get());
      SteamService_MembersInjector.injectSteamFileHashCacheDao(instance, singletonCImpl.provideSteamFileHashCacheDaoProvider.get());
      SteamService_MembersInjector.injectCachedLicenseDao(instance, singletonCImpl.provideCachedLicenseDaoProvider.get());
      SteamService_MembersInjector.injectEncryptedAppTicketDao(instance, singletonCImpl.provideEncryptedAppTicketDaoProvider.get());
      SteamService_MembersInjector.injectDownloadingAppInfoDao(instance, singletonCImpl.provideDownloadingAppInfoDaoProvider.get());
      SteamService_MembersInjector.injectSteamUnlockedBranchDao(instance, singletonCImpl.provideSteamUnlockedBranchDaoProvider.get());
      return instance;
    }

    /**
     * The manager is fetched before the download manager, but either order yields the same
     * AmazonManager, because case 23 reads it from the same cached provider.
     */
    private AmazonService injectAmazonService2(AmazonService instance) {
      AmazonService_MembersInjector.injectNotificationHelper(instance, notificationHelper());
      AmazonService_MembersInjector.injectAmazonManager(instance, singletonCImpl.amazonManagerProvider.get());
      AmazonService_MembersInjector.injectAmazonDownloadManager(instance, singletonCImpl.amazonDownloadManagerProvider.get());
      return instance;
    }

    /**
     * All three Epic members share one EpicManager: the download manager and the overlay manager
     * are each built with it, and the overlay manager also holds the download manager injected
     * here.
     */
    private EpicService injectEpicService2(EpicService instance) {
      EpicService_MembersInjector.injectEpicManager(instance, singletonCImpl.epicManagerProvider.get());
      EpicService_MembersInjector.injectEpicDownloadManager(instance, singletonCImpl.epicDownloadManagerProvider.get());
      EpicService_MembersInjector.injectEpicOverlayManager(instance, singletonCImpl.epicOverlayManagerProvider.get());
      return instance;
    }

    /**
     * Getting the download manager may build the GOG API client and the parser. The GOG manager
     * was already fetched on the previous line, so case 26 receives that cached instance.
     */
    private GOGService injectGOGService2(GOGService instance) {
      GOGService_MembersInjector.injectGogManager(instance, singletonCImpl.gOGManagerProvider.get());
      GOGService_MembersInjector.injectGogDownloadManager(instance, singletonCImpl.gOGDownloadManagerProvider.get());
      return instance;
    }

    /**
     * Only a notification helper is set, and it is a fresh one from notificationHelper().
     */
    private StoreDownloadService injectStoreDownloadService2(StoreDownloadService instance) {
      StoreDownloadService_MembersInjector.injectNotificationHelper(instance, notificationHelper());
      return instance;
    }
  }

  /**
   * Per-view-model component: it holds the saved state handle for the view models it builds and
   * exposes one provider per view model class through getHiltViewModelMap.
   */
  private static final class ViewModelCImpl extends PluviaApp_HiltComponents.ViewModelC {
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<DownloadsViewModel> downloadsViewModelProvider;

    private Provider<GogRecommendationsViewModel> gogRecommendationsViewModelProvider;

    private Provider<LibraryViewModel> libraryViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<SupportViewModel> supportViewModelProvider;

    private Provider<WebViewScreenViewModel> webViewScreenViewModelProvider;

    /**
     * Keeps the handle for cases 3 and 4 of the switch below; the providers capture this component
     * and read the handle only at get() time.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Unlike the root's providers, these are not wrapped in DoubleCheck, so every get() constructs
     * a new view model, and keeping one instance across calls is up to whatever stores the result.
     * The root dependencies they pull in are still the shared cached ones.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.downloadsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.gogRecommendationsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.libraryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.supportViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.webViewScreenViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
    }

    /**
     * Keys are class names resolved by LazyClassKeyMap. Values are this component's providers cast
     * to the raw Provider type so they fit the javax.inject.Provider<ViewModel> map. The six names
     * mirror getViewModelKeys in ActivityCImpl.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(6).put(DownloadsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) downloadsViewModelProvider)).put(GogRecommendationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gogRecommendationsViewModelProvider)).put(LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) libraryViewModelProvider)).put(MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mainViewModelProvider)).put(SupportViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) supportViewModelProvider)).put(WebViewScreenViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) webViewScreenViewModelProvider)).build());
    }

    /**
     * Returns an empty immutable map, since no view model in this component is registered for
     * assisted creation.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Builds one view model per id; ids 0 to 5 are assigned in initialize, and any other id throws
     * AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // app.jalmetra.ui.model.DownloadsViewModel 
          // DownloadsViewModel reads from four store DAOs (Steam, Epic, GOG and Amazon), all
          // cached in the root. If nothing has touched the database yet, building this view model
          // opens it through the Steam DAO.
          return (T) new DownloadsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSteamAppDaoProvider.get(), singletonCImpl.provideEpicGameDaoProvider.get(), singletonCImpl.provideGOGGameDaoProvider.get(), singletonCImpl.provideAmazonGameDaoProvider.get());

          case 1: // app.jalmetra.ui.model.GogRecommendationsViewModel 
          // GogRecommendationsViewModel combines play history with the GOG, Epic and Amazon DAOs;
          // each get() gives a new view model, but the DAOs are shared.
          return (T) new GogRecommendationsViewModel(singletonCImpl.provideLibraryPlayHistoryDaoProvider.get(), singletonCImpl.provideGOGGameDaoProvider.get(), singletonCImpl.provideEpicGameDaoProvider.get(), singletonCImpl.provideAmazonGameDaoProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // app.jalmetra.ui.model.LibraryViewModel 
          // LibraryViewModel takes the play history DAO, five store DAOs and the context. From a
          // fresh root, the first DAO fetched opens the database and the others reuse it.
          return (T) new LibraryViewModel(singletonCImpl.provideLibraryPlayHistoryDaoProvider.get(), singletonCImpl.provideSteamAppDaoProvider.get(), singletonCImpl.provideGOGGameDaoProvider.get(), singletonCImpl.provideEpicGameDaoProvider.get(), singletonCImpl.provideAmazonGameDaoProvider.get(), singletonCImpl.provideStoreGameDaoProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // app.jalmetra.ui.model.MainViewModel 
          // MainViewModel gets the saved state handle held by its view model component, so two
          // view models built from one component see the same handle; the theme and the play
          // history DAO are root singletons.
          return (T) new MainViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle, singletonCImpl.provideAppThemeProvider.get(), singletonCImpl.provideLibraryPlayHistoryDaoProvider.get());

          case 4: // app.jalmetra.ui.screen.support.SupportViewModel 
          // SupportViewModel needs only the handle and the context, so building it touches no
          // cached root object.
          return (T) new SupportViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // app.jalmetra.html5.host.WebViewScreenViewModel 
          // WebViewScreenViewModel shares the root's Html5SaveSyncService and
          // Html5DiagnosticBridge, so every instance works with the same two helpers.
          return (T) new WebViewScreenViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.html5SaveSyncServiceProvider.get(), singletonCImpl.html5DiagnosticBridgeProvider.get());

          default: throw new AssertionError(id);
        }
      }
    }
  }
}

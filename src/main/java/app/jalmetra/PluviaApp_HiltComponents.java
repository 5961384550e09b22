package app.jalmetra;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.ModDao;
import app.jalmetra.db.dao.SteamAppDao;
import app.jalmetra.db.dao.StoreGameDao;
import app.jalmetra.di.AppThemeModule;
import app.jalmetra.di.DatabaseModule;
import app.jalmetra.html5.Html5OptInService;
import app.jalmetra.html5.host.WebViewScreenViewModel_HiltModules;
import app.jalmetra.html5.savesync.Html5SaveSyncService;
import app.jalmetra.service.SteamService_GeneratedInjector;
import app.jalmetra.service.amazon.AmazonService_GeneratedInjector;
import app.jalmetra.service.epic.EpicManager;
import app.jalmetra.service.epic.EpicService_GeneratedInjector;
import app.jalmetra.service.gog.GOGManager;
import app.jalmetra.service.gog.GOGService_GeneratedInjector;
import app.jalmetra.service.store.StoreDownloadService_GeneratedInjector;
import app.jalmetra.ui.model.DownloadsViewModel_HiltModules;
import app.jalmetra.ui.model.GogRecommendationsViewModel_HiltModules;
import app.jalmetra.ui.model.LibraryViewModel_HiltModules;
import app.jalmetra.ui.model.MainViewModel_HiltModules;
import app.jalmetra.ui.screen.support.SupportViewModel_HiltModules;
import app.jalmetra.utils.ContainerUtils;
import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;
import javax.annotation.processing.Generated;
import javax.inject.Singleton;

/**
 * Hilt's component declarations for the app: the root {@link SingletonC} and the retained-activity,
 * activity, view-model and service components below it. Each one is an abstract class that lists the
 * entry points its generated implementation in {@code DaggerPluviaApp_HiltComponents_SingletonC}
 * must serve; the Hilt managers reach a component by casting it to one of these interfaces.
 */
@Generated("dagger.hilt.processor.internal.root.RootProcessor")
public final class PluviaApp_HiltComponents {
  private PluviaApp_HiltComponents() {
  }

  @Module(
      subcomponents = ServiceC.class
  )
  @DisableInstallInCheck
  @Generated("dagger.hilt.processor.internal.root.RootProcessor")
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Module(
      subcomponents = ActivityRetainedC.class
  )
  @DisableInstallInCheck
  @Generated("dagger.hilt.processor.internal.root.RootProcessor")
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @Module(
      subcomponents = ActivityC.class
  )
  @DisableInstallInCheck
  @Generated("dagger.hilt.processor.internal.root.RootProcessor")
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @Module(
      subcomponents = ViewModelC.class
  )
  @DisableInstallInCheck
  @Generated("dagger.hilt.processor.internal.root.RootProcessor")
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * The app-wide component. Besides Hilt's own entry points it serves the application's field
   * injection and the singleton accessors below.
   */
  @Component(
      modules = {
          AppThemeModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          DatabaseModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      PluviaApp_GeneratedInjector,
      Html5OptInService.Libraries,
      ContainerUtils.Html5SaveSyncEntryPoint {
    // The accessors of the app's @EntryPoint interfaces (callers reach them with
    // EntryPointAccessors.fromApplication). The interfaces come with the code that asks for them
    // and then join the list above; until then the methods are declared here so that the
    // component implementation keeps serving them.
    public abstract GOGManager gogManager();

    public abstract EpicManager epicManager();

    public abstract ModDao modDao();

    public abstract PluviaDatabase database();

    public abstract AmazonGameDao amazonGameDao();

    public abstract StoreGameDao storeGameDao();

    public abstract SteamAppDao steamAppDao();

    public abstract EpicGameDao epicGameDao();

    public abstract GOGGameDao gogGameDao();

    public abstract AppInfoDao appInfoDao();

    public abstract Html5SaveSyncService html5SaveSyncService();
  }

  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          DownloadsViewModel_HiltModules.KeyModule.class,
          GogRecommendationsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LibraryViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          SupportViewModel_HiltModules.KeyModule.class,
          WebViewScreenViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          DownloadsViewModel_HiltModules.BindsModule.class,
          GogRecommendationsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LibraryViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          SupportViewModel_HiltModules.BindsModule.class,
          WebViewScreenViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements SteamService_GeneratedInjector,
      AmazonService_GeneratedInjector,
      EpicService_GeneratedInjector,
      GOGService_GeneratedInjector,
      StoreDownloadService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }
}

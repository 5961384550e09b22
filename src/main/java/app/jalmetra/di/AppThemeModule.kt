package app.jalmetra.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Provides the app-wide [IAppTheme], one for the process.
 */
@Module
@InstallIn(SingletonComponent::class)
class AppThemeModule {
    @Provides
    @Singleton
    fun provideAppTheme(): IAppTheme = object : IAppTheme {}
}

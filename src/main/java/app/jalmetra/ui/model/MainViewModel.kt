package app.jalmetra.ui.model

import android.content.Context

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryPlayHistory
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.di.IAppTheme
import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.SteamEvent
import app.jalmetra.ui.data.MainState
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.WineProcessSnapshotHelper

import com.caltania.xserver.Window

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The view model of the main screen: the loading dialog, the launched game (from its launch to
 * its exit) with its booting splash, and the Steam connection, kept in [state]. It listens on the app's event bus
 * ([PluviaApp.events]) from its creation until it is cleared.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val savedStateHandle: SavedStateHandle,
    private val appTheme: IAppTheme,
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
) : ViewModel() {
    private val _state = MutableStateFlow(MainState())
    val state: StateFlow<MainState> = _state.asStateFlow()

    // The adapters are kept so that onCleared hands off() the same instances that on() got.
    private val onSetBootingSplashText = SetBootingSplashTextAdapter { event ->
        _state.update { it.copy(bootingSplashText = event.text) }
    }

    private val onClearBootingSplash = ClearBootingSplashAdapter { hideBootingSplash() }

    // The splash stays up until the game's first frames or page show.
    private val onGamescopeGameContent = GamescopeGameContentAdapter { hideBootingSplash() }

    private val onWebViewGameContent = WebViewGameContentAdapter { hideBootingSplash() }

    private val onExternalGameLaunch = ExternalGameLaunchAdapter { event -> launchApp(context, event.appId) }

    private val onSteamConnected = SteamConnectedAdapter {
        _state.update { it.copy(isSteamConnected = true) }
    }

    private val onSteamDisconnected = SteamDisconnectedAdapter {
        _state.update { it.copy(isSteamConnected = false) }
    }

    private val onRemotelyDisconnected = RemotelyDisconnectedAdapter {
        Timber.w("Steam ended the session from its side")
        _state.update { it.copy(isSteamConnected = false) }
    }

    init {
        PluviaApp.events.on<AndroidEvent.SetBootingSplashText, Unit>(onSetBootingSplashText)
        PluviaApp.events.on<AndroidEvent.ClearBootingSplash, Unit>(onClearBootingSplash)
        PluviaApp.events.on<AndroidEvent.GamescopeGameContent, Unit>(onGamescopeGameContent)
        PluviaApp.events.on<AndroidEvent.WebViewGameContent, Unit>(onWebViewGameContent)
        PluviaApp.events.on<AndroidEvent.ExternalGameLaunch, Unit>(onExternalGameLaunch)
        PluviaApp.events.on<SteamEvent.Connected, Unit>(onSteamConnected)
        PluviaApp.events.on<SteamEvent.Disconnected, Unit>(onSteamDisconnected)
        PluviaApp.events.on<SteamEvent.RemotelyDisconnected, Unit>(onRemotelyDisconnected)
    }

    override fun onCleared() {
        PluviaApp.events.off<AndroidEvent.SetBootingSplashText, Unit>(onSetBootingSplashText)
        PluviaApp.events.off<AndroidEvent.ClearBootingSplash, Unit>(onClearBootingSplash)
        PluviaApp.events.off<AndroidEvent.GamescopeGameContent, Unit>(onGamescopeGameContent)
        PluviaApp.events.off<AndroidEvent.WebViewGameContent, Unit>(onWebViewGameContent)
        PluviaApp.events.off<AndroidEvent.ExternalGameLaunch, Unit>(onExternalGameLaunch)
        PluviaApp.events.off<SteamEvent.Connected, Unit>(onSteamConnected)
        PluviaApp.events.off<SteamEvent.Disconnected, Unit>(onSteamDisconnected)
        PluviaApp.events.off<SteamEvent.RemotelyDisconnected, Unit>(onRemotelyDisconnected)
        super.onCleared()
    }

    /**
     * Starts the launch of [appId] ("STEAM_440", "GOG_1207658924" ...): records the play and
     * shows the booting splash until the game's content appears. An id of no known store is
     * reported to the user and changes nothing.
     */
    fun launchApp(context: Context, appId: String) {
        val source = GameSource.entries.firstOrNull { it.matches(appId) && it.idOf(appId).isNotEmpty() }
        if (source == null) {
            Timber.w("launchApp: no game with the id %s", appId)
            SnackbarManager.show(context.getString(R.string.launch_unknown_app, appId))
            return
        }
        Timber.i("launchApp: %s (%s)", appId, source)
        _state.update { it.copy(launchedAppId = appId, showBootingSplash = true, bootingSplashText = "") }
        viewModelScope.launch {
            libraryPlayHistoryDao.upsert(LibraryPlayHistory(appId = appId, lastPlayed = System.currentTimeMillis()))
        }
    }

    /** A window of the game showed: the splash goes once one of the game's own (not Wine's) shows. */
    fun onWindowMapped(context: Context, window: Window, appId: String) {
        if (!WineProcessSnapshotHelper.isSystemProcessName(window.className)) hideBootingSplash()
    }

    /** The game could not start: the splash goes, the reason shows, and no game runs. */
    fun onGameLaunchError(error: String) {
        Timber.w("Launch failed: %s", error)
        SnackbarManager.show(error)
        onGameExited()
    }

    /** The player leaves the game [appId]: [onExited] ends its session, and no game runs any more. */
    fun exitSteamApp(context: Context, appId: String, onExited: () -> Unit) {
        Timber.i("Leaving %s", appId)
        onExited()
        onGameExited()
    }

    /** The running game ended. */
    fun onGameExited() {
        _state.update { it.copy(launchedAppId = null, showBootingSplash = false) }
    }

    private fun hideBootingSplash() {
        _state.update { it.copy(showBootingSplash = false) }
    }

    fun setLoadingDialogVisible(visible: Boolean) {
        _state.update { it.copy(loadingDialogVisible = visible) }
    }

    fun setLoadingDialogMessage(message: String) {
        _state.update { it.copy(loadingDialogMessage = message) }
    }

    fun setLoadingDialogProgress(progress: Float) {
        _state.update { it.copy(loadingDialogProgress = progress) }
    }
}

package app.jalmetra.html5.savesync

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import timber.log.Timber

/**
 * Keeps the saves of HTML5 (WebView) games in sync; one instance for the app, started by the
 * HTML5 runtime when it initialises.
 */
@Singleton
class Html5SaveSyncService @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val _inboundComplete = MutableStateFlow(false)

    /**
     * Whether the saves coming in (from another device or the Windows build of a game) are in
     * place, so a game's page may load. The app has no save store of its own for WebView games,
     * so every save a game keeps is local and nothing comes in once the service runs.
     */
    val inboundComplete: StateFlow<Boolean> = _inboundComplete.asStateFlow()

    fun start() {
        if (_inboundComplete.value) return
        Timber.tag("Html5SaveSyncService").i("save sync started (%s)", SyncMode.LOCAL_ONLY)
        _inboundComplete.value = true
    }
}

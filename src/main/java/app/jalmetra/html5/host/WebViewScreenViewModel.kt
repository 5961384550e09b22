package app.jalmetra.html5.host

import android.content.Context

import androidx.lifecycle.ViewModel

import app.jalmetra.data.GameSource
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.html5.shim.Html5DiagnosticBridge
import app.jalmetra.runtime.WebViewContainer

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The view model of the screen that runs an HTML5 game in a WebView, with the app-wide save sync
 * and diagnostics bridge.
 */
@HiltViewModel
class WebViewScreenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val html5SaveSyncService: Html5SaveSyncService,
    private val html5DiagnosticBridge: Html5DiagnosticBridge,
) : ViewModel() {
    private var game: Html5Game? = null

    /** Whether the game's incoming saves are in place, so its page may load. */
    val saveSyncInboundComplete: StateFlow<Boolean> get() = html5SaveSyncService.inboundComplete

    /**
     * Opens [appId]'s game: its saved WebView container, else the one its install shows (then
     * saved). Null when it has neither, or its files can't be opened.
     */
    internal suspend fun open(appId: String): Html5Game? = withContext(Dispatchers.IO) {
        val slug = slugFromAppId(appId) ?: return@withContext null
        val container = WebViewContainer.load(context, slug)
            ?: Html5OptInService.installDir(appId)?.let(Html5OptInService::detect)?.also { WebViewContainer.save(slug, it) }
            ?: return@withContext null
        runCatching { Html5Game.open(appId, container) }
            .onFailure { Timber.tag("WebViewScreen").e(it, "the files of %s can't be opened", appId) }
            .getOrNull()?.also { opened ->
                game?.close()
                game = opened
            }
    }

    override fun onCleared() {
        game?.close()
        game = null
    }

    companion object {
        /** The name a game's WebView container is kept under ("GOG_1207658924" gives "gog-1207658924"); null for an id of no known store. */
        fun slugFromAppId(appId: String): String? =
            GameSource.entries.firstOrNull { it.matches(appId) && it.idOf(appId).isNotEmpty() }?.let { WebViewOrigin.safeIdFor(appId) }
    }
}

package app.jalmetra.html5.host

import android.content.Context

import androidx.lifecycle.ViewModel

import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.html5.shim.Html5DiagnosticBridge

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

/**
 * The view model of the screen that runs an HTML5 game in a WebView, with the app-wide save sync
 * and diagnostics bridge.
 */
@HiltViewModel
class WebViewScreenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val html5SaveSyncService: Html5SaveSyncService,
    private val html5DiagnosticBridge: Html5DiagnosticBridge,
) : ViewModel()

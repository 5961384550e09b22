package app.jalmetra.html5.shim

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The diagnostics bridge of the HTML5 (WebView) game host: what a page's shims report about the
 * game that runs in it. One instance for the app.
 */
@Singleton
class Html5DiagnosticBridge @Inject constructor(
    @ApplicationContext private val context: Context,
)

package app.jalmetra.html5.savesync

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the saves of HTML5 (WebView) games in sync; one instance for the app, started by the
 * HTML5 runtime when it initialises.
 */
@Singleton
class Html5SaveSyncService @Inject constructor(
    @ApplicationContext private val context: Context,
)

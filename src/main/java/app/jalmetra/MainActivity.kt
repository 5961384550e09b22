package app.jalmetra

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState

import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.store.StoreGames
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.PluviaMain
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.ui.theme.PluviaTheme

import dagger.hilt.android.AndroidEntryPoint

/**
 * The launcher activity: shows the app's main screen ([PluviaMain]) in the app's theme, with the
 * [MainViewModel] that Hilt's factory builds from the app's graph. Key and motion events go to
 * the app's event bus first, so its listeners (controller input, interface sounds) see them all.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Steam service connects, and signs in again with a kept session, while the app runs.
        startService(Intent(this, SteamService::class.java))
        // The store services read the signed-in accounts' libraries and run their downloads.
        GOGService.start(this)
        EpicService.start(this)
        AmazonService.start(this)
        StoreGames.refreshSignedIn(this)
        setContent {
            PluviaTheme(themeSpec = ThemeManager.activeSpec.collectAsState().value) {
                PluviaMain(viewModel = viewModel)
            }
        }
    }

    // A listener that returns true has consumed the event; otherwise the views get it as usual.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.KeyEvent(event)).any { it == true } || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.MotionEvent(event)).any { it == true } ||
            super.dispatchGenericMotionEvent(event)
}

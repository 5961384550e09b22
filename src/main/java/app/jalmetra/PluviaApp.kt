package app.jalmetra

import android.graphics.Typeface

import androidx.work.Configuration

import app.jalmetra.api.PendingCheckout
import app.jalmetra.billing.PlayBilling
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.events.EventDispatcher
import app.jalmetra.service.store.StoreGames
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.utils.AppExitRecorder

import com.caltania.widget.InputControlsView
import com.caltania.widget.XServerView
import com.caltania.xenvironment.XEnvironment

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject

import timber.log.Timber

/**
 * The application. Its base class builds the app-wide graph from the generated Dagger component
 * and injects it before [onCreate] runs; [onCreate] then sets up the app-wide helpers that every
 * screen and service reads. The companion holds what the whole process shares: the event bus and
 * the views of a running game.
 */
@HiltAndroidApp
class PluviaApp : Hilt_PluviaApp(), Configuration.Provider {
    @Inject
    lateinit var gogGameDao: GOGGameDao

    @Inject
    lateinit var amazonGameDao: AmazonGameDao

    @Inject
    lateinit var appInfoDao: AppInfoDao

    @Inject
    lateinit var epicGameDao: EpicGameDao

    // WorkManager starts on its first use with this configuration (the shader-cache uploads).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // A test or a host may have planted its own tree already; one debug tree is enough.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        PrefManager.init(this)
        // The active theme is published from its cache off the main thread; a changed spec's font
        // is read once before it is published, so an unreadable font is logged, not drawn.
        ThemeManager.init(this) { spec -> spec.fontFile?.let { Typeface.createFromFile(it) } }
        SoundPackManager.init(this)
        PlayBilling.init(this)
        PendingCheckout.init(this)
        StoreGames.init(this)
        // The previous process's end (a crash, a kill) is kept, tied to the game that ran then.
        AppExitRecorder.record(this)
        Html5OptInService.init(this)
    }

    companion object {
        /** The process-wide event bus: game, Steam, key and motion events. */
        @JvmStatic
        val events = EventDispatcher()

        /** The on-screen controls of the running game, or null when no game is shown. */
        @JvmStatic
        var inputControlsView: InputControlsView? = null

        /** The running game's X environment, or null when no game is running. */
        @JvmStatic
        var xEnvironment: XEnvironment? = null

        /** The view that shows the running game's screen, or null when no game is shown. */
        @JvmStatic
        var xServerView: XServerView? = null
    }
}

package app.jalmetra.ui.screen.xserver

import android.content.Context
import android.net.ConnectivityManager

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.audio.JalmeTraAudio
import app.jalmetra.display.GamescopeCommandQueue
import app.jalmetra.display.GamescopePayload
import app.jalmetra.display.GamescopeSettings
import app.jalmetra.events.AndroidEvent
import app.jalmetra.launch.AnticheatGate
import app.jalmetra.neuralscale.NeuralScalePayload
import app.jalmetra.enums.SaveLocation
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.gog.GogGalaxyService
import app.jalmetra.service.store.StoreAdapters
import app.jalmetra.service.store.StoreGames
import app.jalmetra.service.store.StoreLaunchPrep
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.shadercache.FossilizeManager
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.AppExitRecorder
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CrashFingerprint
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.utils.DebugRunParamsHolder
import app.jalmetra.utils.DotNetFrameworkStep
import app.jalmetra.utils.FexCodeCaches
import app.jalmetra.utils.FexCodeMaps
import app.jalmetra.utils.FexCodePages
import app.jalmetra.utils.GuestOutputTail
import app.jalmetra.utils.OptimizeState
import app.jalmetra.utils.PreInstallSteps
import app.jalmetra.utils.RedistComponents
import app.jalmetra.utils.launchdependencies.EpicSdkRestoreDependency
import app.jalmetra.utils.launchdependencies.HybridAcRuntimesDependency
import app.jalmetra.utils.launchdependencies.LaunchDependencyCallbacks
import app.jalmetra.workshop.WorkshopManager

import com.caltania.container.Container
import com.caltania.contents.ContentsManager
import com.caltania.core.WineInfo
import com.caltania.core.envvars.EnvVars
import com.caltania.fexcore.FEXCorePresetManager
import com.caltania.widget.XServerView
import com.caltania.xenvironment.ImageFs
import com.caltania.xenvironment.XEnvironment
import com.caltania.xenvironment.components.BionicProgramLauncherComponent
import com.caltania.xenvironment.components.LinuxFexHybrid
import com.caltania.xenvironment.components.XServerComponent
import com.caltania.xserver.Window
import com.caltania.xserver.XServer

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * One run of a game on the Wine engine: its container, and the environment of X server and Wine
 * program that [launch] prepares and starts. The program's end (on its own, or [stop] when the
 * player leaves) completes [exit]; the run is then recorded in the container's
 * `.jalmetra/runs/<start>.json` and a crash is reduced to its fingerprint.
 */
internal class GameSession(
    private val context: Context,
    val appId: String,
    private val bootToContainer: Boolean,
) {
    /** How the program ended: whether the player left it, and its crash once the run is recorded. */
    class Exit(val byUser: Boolean, val crash: Deferred<Crash?>)

    /** A crash's log as the crash dialog shows and saves it. */
    class Crash(val fileName: String, val text: String, val fingerprint: CrashFingerprint.Fingerprint)

    val xServer = XServer()

    /** The game's container once [launch] prepared it. */
    @Volatile
    var container: Container? = null
        private set
    val exit = CompletableDeferred<Exit>()

    /** Hears of each window that shows (true) or goes (false). */
    @Volatile
    var onWindow: (Window, Boolean) -> Unit = { _, _ -> }

    private val launcher = BionicProgramLauncherComponent()

    // A debug run that support started: how it runs, taken once by this launch.
    private val debugRun = DebugRunParamsHolder.take(appId)
    private var environment: XEnvironment? = null
    private var startedAt = 0L

    @Volatile
    private var mainWindowClass: String? = null

    @Volatile
    private var stoppedByUser = false

    // False when the player chose to play a game with anti-cheat without it.
    private var anticheat = true

    // Whether this session started the GOG Galaxy service, which its end stops.
    @Volatile
    private var galaxy = false

    // The run as recorded, which Optimize's after-exit step judges.
    @Volatile
    private var recordedRun: JSONObject? = null

    private val windows = object : XServer.OnWindowModificationListener {
        override fun onMapWindow(window: Window) {
            if (mainWindowClass == null) mainWindowClass = window.className
            onWindow(window, true)
        }

        override fun onUnmapWindow(window: Window) = onWindow(window, false)
    }

    /** The X server's view is the one the running game shows in. */
    fun attach(view: XServerView) {
        PluviaApp.xServerView = view
    }

    /** Prepares the container and starts the program; the reason to show when it can't start, else null. */
    suspend fun launch(): String? = withContext(Dispatchers.IO) {
        try {
            start()
            null
        } catch (e: Exception) {
            Timber.w(e, "Could not launch %s", appId)
            e.message ?: e.toString()
        }
    }

    private suspend fun start() {
        splash(R.string.launch_preparing_container)
        val container = ContainerUtils.getOrCreateContainer(context, appId).also { this.container = it }
        val command = if (bootToContainer) DESKTOP_COMMAND else gameCommand(container)
        // A game with anti-cheat starts once the player took the warning: with it, without it, or not at all.
        if (!bootToContainer && LinuxFexHybrid.isEnabled(container)) {
            val choice = AnticheatGate.ask()
            check(choice != AnticheatGate.Choice.CANCEL) { context.getString(R.string.launch_not_launched) }
            anticheat = choice == AnticheatGate.Choice.PLAY
        }
        // Optimize's before-launch step: the change to try on this run goes into the container.
        if (!bootToContainer) {
            OptimizeController.beforeLaunch(context, appId, container) { progress, message ->
                PluviaApp.events.emit(AndroidEvent.SetBootingSplashText("$message ${(progress * 100).toInt()}%"))
            }
        }
        // The anti-cheat runtimes are downloaded before the environment that points at them is built.
        if (!bootToContainer) installDependencies(container)
        val envVars = environmentOf(container)
        launcher.container = container
        launcher.envVars = envVars
        launcher.fexCorePreset = container.fexCorePreset
        launcher.setTerminationCallback { status -> ended(container, status) }
        val environment = XEnvironment(context, ImageFs.find(context))
        environment.addComponent(XServerComponent(xServer))
        environment.addComponent(launcher)
        xServer.addOnWindowModificationListener(windows)

        if (!bootToContainer) {
            splash(R.string.launch_install_steps)
            // The store's redistributables become the container's components before it starts.
            RedistComponents.applyForLaunch(container, appId)
            PreInstallSteps.runPending(container, appId) { step, stepCommand ->
                // An installer that shows its own window is seen over the splash.
                if (!step.keepsBootSplash) PluviaApp.events.emit(AndroidEvent.ClearBootingSplash)
                launcher.execShellCommand(if (step.viaShell) "wine cmd /c $stepCommand" else "wine $stepCommand", true, envVars, emptyArray())
            }
            DotNetFrameworkStep.onLaunch(container)
            // A Steam game gets the account's workshop items that are not current in it yet.
            if (GameSource.STEAM.matches(appId) && SteamService.isLoggedIn) {
                splash(R.string.library_workshop_loading)
                runCatching { WorkshopManager(ContainerUtils.extractGameIdFromContainerId(appId)).downloadSubscribedItems() }
                    .onFailure { Timber.w(it, "Workshop items of %s not updated", appId) }
            }
        }

        // The shared shader caches of the game are fetched into the container, a while at most.
        if (!bootToContainer) FossilizeManager.beforeLaunch(context, container, envVars) { stoppedByUser }
        // FEX's code caches are checked against this launch and built before it when they can be.
        FexCodeCaches.onGuestStarting(context, ContentsManager(context), launcher, !bootToContainer)
        FexCodeCaches.buildBeforeLaunch(context, launcher) { stoppedByUser }

        launcher.guestExecutable = command
        GuestOutputTail.reset()
        startedAt = System.currentTimeMillis()
        // The compositor's and NeuralScale's payloads are installed once; the game starts without a missing one.
        runCatching { GamescopePayload.ensure(context) {} }.onFailure { Timber.w(it, "Gamescope payload not installed") }
        runCatching { NeuralScalePayload.ensure(context) }.onFailure { Timber.w(it, "NeuralScale payload not installed") }
        // A player who left while the launch was preparing gets no game started.
        check(!stoppedByUser) { context.getString(R.string.launch_not_launched) }
        // The display's settings wait until the compositor shows the game, then apply.
        val gamescope = GamescopeCommandQueue.beginSession(
            GamescopeSettings.gamescopeDir(context.filesDir), File(ImageFs.find(context).rootDir, "tmp/.X11-unix/X0"),
            GamescopeSettings.state(container),
        )
        PluviaApp.events.once<AndroidEvent.GamescopeGameContent, Unit> { GamescopeCommandQueue.setApplicable(gamescope, true) }
        AppExitRecorder.markSessionStart(context, ContainerUtils.resolveGameName(appId))
        // A GOG game finds the Galaxy service in its prefix, and its daemon runs for the session.
        galaxy = !bootToContainer && GameSource.GOG.matches(appId) && GogGalaxyService.isActive(context, disabled = false)
        if (galaxy) {
            GogGalaxyService.preparePrefix(context, container)
            GogGalaxyService.start(context)
        }
        this.environment = environment
        PluviaApp.xEnvironment = environment
        environment.startEnvironmentComponents()
        if (!bootToContainer) OptimizeController.trialStarted(container)
        FexCodeCaches.onGuestReady(launcher)
        Timber.i("Launched %s: %s", appId, command)
    }

    // Installs what the game needs before it starts and is not yet in place; a failed install
    // stops the launch with its reason.
    private suspend fun installDependencies(container: Container) {
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        val gameId = source.idOf(appId).toIntOrNull() ?: return
        for (dependency in DEPENDENCIES) {
            if (!dependency.appliesTo(container, source, gameId) || dependency.isSatisfied(context, container, source, gameId)) continue
            if (!anticheat && dependency === HybridAcRuntimesDependency) continue
            val message = dependency.getLoadingMessage(context, container, source, gameId)
            PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(message))
            // The splash tells the install's progress after its message.
            val callbacks = LaunchDependencyCallbacks { progress ->
                PluviaApp.events.emit(AndroidEvent.SetBootingSplashText("$message ${(progress * 100).toInt()}%"))
            }
            dependency.install(context, container, callbacks, source, gameId)
        }
    }

    /** The Windows command line of the game: its executable, a Windows path (drive A without a letter). */
    private suspend fun gameCommand(container: Container): String {
        storeCommand(container)?.let { return it }
        val executable = container.executablePath.trim().replace('/', '\\')
        check(executable.isNotEmpty()) { context.getString(R.string.launch_no_executable) }
        val path = if (executable.getOrNull(1) == ':') executable else "A:\\" + executable.trimStart('\\')
        return "winhandler.exe \"$path\" ${container.getExtra("execArgs").trim()}".trimEnd()
    }

    // A game of a store connector (EA, Ubisoft, Rockstar ...) starts through the connector, once
    // it prepared the launch: the saves are synced first, and on a conflict the newer side wins.
    private suspend fun storeCommand(container: Container): String? {
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        val adapter = StoreAdapters.of(source) ?: return null
        val game = source.idOf(appId).toIntOrNull()?.let(StoreGames::game) ?: return null
        var prep = adapter.prepareLaunch(context, container, game, SaveLocation.None)
        if (prep is StoreLaunchPrep.SaveConflict) {
            val newer = if ((prep.remoteMillis ?: 0L) > prep.localMillis) SaveLocation.Remote else SaveLocation.Local
            prep = adapter.prepareLaunch(context, container, game, newer)
        }
        if (prep is StoreLaunchPrep.Failed) error(prep.message)
        return adapter.launchCommand(context, container, game, StoreGames.windowsDir(container, game.installPath)).command
    }

    /** The environment of the Wine program: the container's own, its FEX preset, the audio plugin and a hybrid launch's split. */
    private fun environmentOf(container: Container): EnvVars {
        val envVars = EnvVars(container.envVars)
        envVars.putAll(FEXCorePresetManager.getEnvVars(context, container.fexCorePreset))
        val contents = ContentsManager(context)
        if (JalmeTraAudio.install(context, container, WineInfo.fromIdentifier(context, contents, container.wineVersion))) {
            envVars.put("ALSA_CONFIG_PATH", JalmeTraAudio.configPath(context))
        }
        if (anticheat && LinuxFexHybrid.isEnabled(container)) hybrid(container, envVars, contents)
        // A debug run on the CPU driver renders in software.
        if (debugRun?.driverTypes?.contains("cpu") == true) envVars.put("LIBGL_ALWAYS_SOFTWARE", "1")
        return envVars
    }

    // The anti-cheat (hybrid) launch: an x86-64 guest Wine under FEX beside the native one, with
    // the anti-cheat runtimes that were downloaded to the app's files folder.
    private fun hybrid(container: Container, envVars: EnvVars, contents: ContentsManager) {
        val nativeDir = ContentsManager.getInstallDir(context, contents.getProfileByEntryName(container.wineVersion))
            ?: File(ImageFs.find(context).winePath)
        val commit = LinuxFexHybrid.wineCommit(nativeDir)
        check(commit != null && LinuxFexHybrid.isSupportedProton(nativeDir)) {
            context.getString(R.string.launch_hybrid_unsupported, container.wineVersion)
        }
        val drives = context.filesDir
        val layout = LinuxFexHybrid.layout(drives, nativeDir, commit)
        val missing = LinuxFexHybrid.missing(layout, nativeDir, false)
        check(missing.isEmpty()) { context.getString(R.string.launch_hybrid_missing, missing.joinToString()) }
        val dns = context.getSystemService(ConnectivityManager::class.java)?.let { it.getLinkProperties(it.activeNetwork) }
            ?.dnsServers?.firstOrNull()?.hostAddress
        if (dns != null) LinuxFexHybrid.prepare(layout, dns)
        val blocked = mutableListOf<String>()
        LinuxFexHybrid.applyLaunch(
            container, envVars, layout, drives, nativeDir,
            LinuxFexHybrid.sessionX11Socket(envVars, layout.rootfs.path),
            File(container.rootDir, ".wine").path, blocked,
        )
        if (blocked.isNotEmpty()) Timber.w("Hybrid launch of %s leaves out %s", appId, blocked)
    }

    /** Ends the program; [byUser] when the player left the game. Does nothing once it ended. */
    fun stop(byUser: Boolean) {
        if (exit.isCompleted) return
        stoppedByUser = byUser
        environment?.stopEnvironmentComponents()
    }

    private fun ended(container: Container, status: Int) {
        xServer.removeOnWindowModificationListener(windows)
        if (PluviaApp.xEnvironment === environment) PluviaApp.xEnvironment = null
        PluviaApp.xServerView = null
        AppExitRecorder.markSessionEnd(context)
        GamescopeCommandQueue.reset()
        val reason = when {
            stoppedByUser -> "user_exit"
            status == 0 -> "processes_exited"
            else -> "guest_terminated"
        }
        val tail = GuestOutputTail.snapshot()
        // A debug run's output is its Wine log, which the debug report sends.
        if (debugRun != null) {
            runCatching { DebugReportUtils.wineLogFile(context, appId).apply { parentFile?.mkdirs() }.writeText(tail) }
                .onFailure { Timber.w(it, "Could not write the debug run log of %s", appId) }
        }
        val sessionSec = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        // The crash is handed to the screen on the main thread.
        val crash = SCOPE.async(Dispatchers.Main) { withContext(Dispatchers.IO) { recordRun(container, reason, tail, sessionSec) } }
        exit.complete(Exit(stoppedByUser, crash))
        if (galaxy) SCOPE.launch { GogGalaxyService.stop() }
        SCOPE.launch { afterSession(container, sessionSec) }
        if (!bootToContainer) SCOPE.launch { optimizeAfterExit(container, crash) }
    }

    // Hands the session's FEX code maps on: to the code-cache build and to the uploads.
    private suspend fun afterSession(container: Container, sessionSec: Int) {
        val pages = FexCodePages.collect(context, container)
        FexCodeCaches.afterSession(context, container, FexCodeCaches.endSession(container))
        runCatching { FexCodeMaps.uploadAfterSession(context, container, appId, sessionSec) }
            .onFailure { Timber.w(it, "Code map upload for %s failed", appId) }
        FexCodePages.uploadAfterSession(context, container, appId, pages)
        FossilizeManager.afterSession(context, container)
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        val game = source.idOf(appId).toIntOrNull()?.let(StoreGames::game)
        if (game != null) runCatching { StoreAdapters.of(source)?.afterExit(context, container, game) }
            .onFailure { Timber.w(it, "The store's after-exit work for %s failed", appId) }
    }

    // Optimize's step after the run, once it is recorded: the trial's verdict and its card, and a
    // crashed step taken off.
    private suspend fun optimizeAfterExit(container: Container, recorded: Deferred<Crash?>) {
        recorded.join()
        val run = recordedRun ?: return
        val props = run.keys().asSequence().associateWith { key ->
            when (val value = run.get(key)) {
                is JSONObject -> value.keys().asSequence().associateWith(value::get)
                else -> value
            }
        }
        OptimizeController.afterExit(context, appId, container, OptimizeController.exitProperties(context, container, props))
        OptimizeController.revertCrashed(context, container)
    }

    // Records the run in the container and reduces a crash to its fingerprint.
    private fun recordRun(container: Container, reason: String, tail: String, sessionSec: Int): Crash? {
        val versions = mapOf(
            "wine" to container.wineVersion,
            "dxwrapper" to container.dxWrapper,
            "graphicsDriver" to container.graphicsDriver,
            "fex" to container.fexCoreVersion,
        ).filterValues { it.isNotEmpty() }
        val fingerprint = CrashFingerprint.extract(tail, reason, versions)
        val run = JSONObject()
            .put("app_id", appId)
            .put("started", startedAt)
            .put("session_length", sessionSec)
            .put("exit_reason", reason)
        mainWindowClass?.let { run.put("main_window_class", it) }
        fingerprint?.let { run.put("crash_fingerprint", JSONObject(it.toJson())).put("crash_fingerprint_hash", it.hash) }
        // The rung this run tried, which Optimize's verdict reads.
        OptimizeState.templateId?.let { run.put("optimize_state", JSONObject().put("template_id", it)) }
        recordedRun = run
        runCatching {
            File(container.rootDir, ".jalmetra/runs").apply { mkdirs() }.resolve("$startedAt.json").writeText(run.toString())
        }.onFailure { Timber.w(it, "Could not record the run of %s", appId) }
        return fingerprint?.let {
            val name = "${ContainerUtils.resolveGameName(appId)}-crash-$startedAt.txt".replace(Regex("[\\\\/:*?\"<>|]"), "_")
            Crash(name, it.toJson() + "\n\n" + tail, it)
        }
    }

    /** Saves the crash log to the app's crash-log folder and tells where. */
    fun saveCrashLog(crash: Crash) {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "crash_logs")
        runCatching { File(dir.apply { mkdirs() }, crash.fileName).apply { writeText(crash.text) } }
            .onSuccess { SnackbarManager.show(context.getString(R.string.crash_log_saved, it.path)) }
            .onFailure { Timber.w(it, "Could not save the crash log") }
    }

    private fun splash(text: Int) {
        PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(context.getString(text)))
    }

    private companion object {
        /** The container's own desktop, for a boot without the game. */
        const val DESKTOP_COMMAND = "explorer.exe /desktop=shell"

        /** What a game may need before it starts. */
        val DEPENDENCIES = listOf(HybridAcRuntimesDependency, EpicSdkRestoreDependency)

        /** Runs the after-exit work, which outlives the screen. */
        val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

package app.jalmetra.utils

import android.content.Context
import android.os.SystemClock
import android.system.Os
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import com.caltania.container.Container
import com.caltania.container.ContainerOverlay
import com.caltania.contents.ContentsManager
import com.caltania.core.ProcessHelper
import com.caltania.core.envvars.EnvVars
import com.caltania.fexcore.FEXCoreManager
import com.caltania.fexcore.FEXCorePresetManager
import com.caltania.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.SortedMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import timber.log.Timber

/** Builds FEX code caches from the code maps of game sessions. */
object FexCodeCaches {

    /**
     * SupervisorJob keeps one failed compile from cancelling the scope for later ones. IO suits
     * the blocking file and process work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This lock guards job, stoppedJob, stopDeadline, jobBeforeLaunch and the sessionLauncher
     * handoff.
     */
    private val lock = Any()

    /** FEX codegen options by the name of their environment variable. */
    private val CODEGEN_OPTIONS: Map<String, String> = listOf(
        "Multiblock", "MaxInst", "HostFeatures", "SmallTSCScale",
        "HideHybrid", "SoftwareRNG", "CPUFeatureRegisters", "DisableL2Cache", "DynamicL1Cache", "SMCChecks",
        "TSOEnabled", "VectorTSOEnabled", "MemcpySetTSOEnabled", "HalfBarrierTSOEnabled",
        "StrictInProcessSplitLocks", "KernelUnalignedAtomicBackpatching", "VolatileMetadata",
        "ExtendedVolatileMetadata", "X87ReducedPrecision", "HideHypervisorBit", "MonoHacks", "ForceSVEWidth",
    ).associateBy { "FEX_" + it.uppercase(Locale.ROOT) }

    /**
     * A growable Int list that starts at 1024 entries and doubles when full, for example 1024 to
     * 2048.
     */
    class Offsets {
        var values = IntArray(1024)
            private set
        var size = 0
            private set

        fun add(value: Int) {
            if (size == values.size) {
                values = values.copyOf(size * 2)
            }
            values[size++] = value
        }

        /**
         * Returns a sorted copy without repeats. For example, [5, 3, 5, 1] becomes [1, 3, 5], and
         * an empty list stays empty.
         */
        fun sortedDistinct(): IntArray {
            val array = values.copyOf(size)
            array.sort()
            if (array.isEmpty()) {
                return array
            }
            var unique = 1
            for (i in 1 until array.size) {
                // Compares against the last value kept. After the sort, equal values are adjacent.
                if (array[i] != array[unique - 1]) {
                    array[unique++] = array[i]
                }
            }
            return array.copyOf(unique)
        }
    }

    /** How a compile runs: before a launch or after a session. */
    private class Mode(
        val beforeLaunch: Boolean,
        /** Non-null when the compile should stop; carries the reason. */
        val stopRequested: () -> String?,
        /** Pre-launch only: called with the finished and the total image count, so the splash can show the progress. */
        val onProgress: (done: Int, total: Int) -> Unit,
    )

    /** The running compile, if any. */
    private var job: Job? = null

    /** Why the after-session compile should stop; null while it may run. */
    @Volatile
    private var stopReason: String? = null

    /** Until when a launch waits for the stopped compile to end. Set once per stopped job. */
    private var stopDeadline = 0L

    /** The compile job [stopDeadline] was set for. */
    private var stoppedJob: Job? = null

    /** True while the running compile is a pre-launch build; [stopForLaunch] leaves those running. */
    private var jobBeforeLaunch = false

    /** The launcher of the current game session, handed to the compile when the session ends. */
    @Volatile
    private var sessionLauncher: BionicProgramLauncherComponent? = null

    /** The launch that gathers its first run counts without code caches. */
    @Volatile
    private var uncachedLauncher: BionicProgramLauncherComponent? = null

    /** The launch whose code maps are recorded. */
    @Volatile
    private var captureLauncher: BionicProgramLauncherComponent? = null

    /**
     * Stops a running after-session compile before a game starts and waits until
     * its deadline for it to end.
     */
    @JvmStatic
    fun stopForLaunch(reason: String) {
        try {
            val running: Job
            val deadline: Long
            synchronized(lock) {
                // A pre-launch build keeps running: the launch waits for it instead.
                running = job ?: return
                // A finished job, or a pre-launch build, is left alone; only an active
                // after-session compile is stopped.
                if (!running.isActive || jobBeforeLaunch) return
                // The deadline is set only once for each stopped job, so a second stopForLaunch
                // call waits until the same deadline instead of getting a fresh five seconds.
                if (stoppedJob !== running) {
                    stoppedJob = running
                    stopDeadline = SystemClock.elapsedRealtime() + KILL_AFTER_STOP_MS
                }
                deadline = stopDeadline
            }
            // This is written outside the lock because it is volatile. afterSessionMode reads it
            // on every poll, so the running compile sees the reason on its next check.
            stopReason = reason
            Timber.tag(TAG).i("Stopping the code cache compile: $reason")
            val left = deadline - SystemClock.elapsedRealtime()
            // runBlocking blocks the calling thread until the job ends or the deadline passes.
            // When the deadline has already passed it does not wait, and the warning below is
            // logged.
            val ended = if (left > 0) runBlocking { withTimeoutOrNull(left) { fexCodeCachesStopForLaunchEnded(running) } } else null
            if (ended == null) {
                Timber.tag(TAG).w("Code cache compile still running $KILL_AFTER_STOP_MS ms after the stop")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not stop the code cache compile")
        }
    }

    /**
     * The lambda reads the stopReason field on every call, so it sees a stop set after the compile
     * started.
     */
    private val afterSessionMode = Mode(
        beforeLaunch = false,
        stopRequested = { stopReason },
        onProgress = { _, _ -> },
    )

    /**
     * Ends the session of [container]: returns its launcher and forgets it, or null
     * when the current session belongs to another container.
     */
    fun endSession(container: Container): BionicProgramLauncherComponent? =
        synchronized(lock) {
            val launcher = sessionLauncher
            // A null session launcher never matches, so this returns null.
            if (launcher?.container?.id == container.id) {
                sessionLauncher = null
                launcher
            } else {
                null
            }
        }

    /** The FEX image paths by file id, read from the saved map state. */
    internal fun imagePaths(container: Container): Map<Long, String> =
        imagesOf(readState(container)).run {
            // Entries with a missing path, or a key that is not hex, are left out.
            keys().asSequence().mapNotNull { fileId ->
                val path = optJSONObject(fileId)?.optString("path").orEmpty()
                // File ids are unsigned 64-bit hex strings. Ids above Long.MAX_VALUE become
                // negative Longs, which fileIdHex turns back into the same 16 digits. For example,
                // "8000000000000000" becomes Long.MIN_VALUE.
                val id = fileId.toULongOrNull(16)?.toLong()
                if (id != null && path.isNotEmpty()) id to path else null
            }.toMap()
        }

    /**
     * A game is starting: stops a running compile, remembers the launcher of the
     * session and checks the container's caches against the current FEX build and
     * settings.
     */
    @JvmStatic
    fun onGuestStarting(
        context: Context,
        contentsManager: ContentsManager,
        launcher: BionicProgramLauncherComponent,
        isGame: Boolean,
    ) {
        try {
            // The stop happens before the new session launcher is stored, and may block for up to
            // KILL_AFTER_STOP_MS.
            stopForLaunch("a game is starting")
            synchronized(lock) {
                sessionLauncher = launcher
            }
            // Both marks reset on every launch, so an earlier launch is never taken as this one's
            // capture or uncached run.
            captureLauncher = null
            uncachedLauncher = null
            val container = launcher.container ?: return
            if (!FexCodeMaps.supportsCodeMaps(context, contentsManager, container)) {
                return
            }
            if (PrefManager.fexCodeMapUploadEnabled) {
                // The session config gets the codegen settings that make up the build id.
                FexCodeMaps.writeSessionConfig(
                    container,
                    launcher.fexCorePreset,
                    buildOf(context, container, launcher).second,
                )
            }
            if (!isGame) {
                return
            }
            // Caches held by an earlier session come back first.
            restoreHeldCaches(container)
            // This is read after the held caches are back, so invalidation and deletion also cover
            // the caches that were held.
            val state = readState(container)
            if (PrefManager.fexCodeCacheUseEnabled) {
                // The state is written only when the build id changed.
                if (invalidateIfBuildChanged(
                        container,
                        state,
                        buildId(context, container, launcher),
                    )
                ) {
                    writeState(container, state)
                }
            } else if (deleteCachesWhileOff(container, state)) {
                writeState(container, state)
            }
            if (PrefManager.fexCodeMapUploadEnabled) {
                captureLauncher = launcher
                // The launch that gathers the first run counts runs without code
                // caches; the caches are held here and restored after the session.
                if (FexCodeMaps.runCountsEnabled() && FexCodeMaps.markFirstRunCountLaunch(container)) {
                    // With the caches off there is nothing to hold, but the first-run-count launch
                    // is still marked.
                    if (PrefManager.fexCodeCacheUseEnabled) {
                        holdCaches(container)
                        uncachedLauncher = launcher
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache check before launch failed")
        }
    }

    /** Logs which code caches the launch starts with. */
    @JvmStatic
    fun onGuestReady(launcher: BionicProgramLauncherComponent) {
        try {
            // Only the capture launch is logged. The uncached one is logged as such.
            if (launcher !== captureLauncher) {
                return
            }
            val container = launcher.container ?: return
            if (launcher === uncachedLauncher) {
                Timber.tag(TAG).i("Launch without code caches for ${container.id}: first session with run counts")
                return
            }
            // A missing cache folder counts as no caches.
            val files = cacheDir(container).listFiles { f -> f.isFile }.orEmpty()
            if (files.isEmpty()) {
                Timber.tag(TAG).i("Launch with no code caches for ${container.id}")
            } else {
                Timber.tag(TAG).i(
                    "Launch with ${files.size} code caches (${mb(files.sumOf { it.length() })}) for ${container.id}: " +
                        files.joinToString { "${it.name} (${it.length()} B)" },
                )
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache listing before launch failed")
        }
    }

    /** After a game session: keeps the session's code maps and starts a compile in the background. */
    fun afterSession(
        context: Context,
        container: Container,
        session: BionicProgramLauncherComponent?,
    ) {
        try {
            // This is cleared only for the launch that ran uncached, so a later session cannot
            // reuse that mark.
            if (session != null && session === uncachedLauncher) {
                uncachedLauncher = null
            }
            // Held caches come back even when code caches are off. The next launch then deletes
            // them in deleteCachesWhileOff.
            restoreHeldCaches(container)
            if (!PrefManager.fexCodeCacheUseEnabled) {
                return
            }
            if (!FexCodeMaps.captureEnabled(context, container)) {
                Timber.tag(TAG).i(
                    "Skip compile for ${container.id}: FEX code map recording is off " +
                        "or the FEX pack has no offline compiler",
                )
                return
            }
            // Keep this session's code maps; they get merged before the build.
            linkSessionMaps(container)
            // The running-job check and the launch share the lock with buildBeforeLaunch.
            synchronized(lock) {
                // A running compile is not interrupted; the maps wait in the inbox
                // for the next one.
                if (job?.isActive == true) {
                    Timber.tag(TAG).i(
                        "Skip compile for ${container.id}: another compile is running; " +
                            "the maps wait in the inbox",
                    )
                    return
                }
                // The old reason is cleared before the job starts, or the new compile would stop
                // on its first poll.
                stopReason = null
                // An after-session compile is one that stopForLaunch may stop.
                jobBeforeLaunch = false
                job = scope.launch {
                    fexCodeCachesAfterSessionCompile(context, container, session)
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache step after the session failed")
        }
    }

    /**
     * Before a launch: compiles the caches the launch can use and blocks until the
     * build ends. The player can skip the build from the splash screen.
     */
    @JvmStatic
    fun buildBeforeLaunch(
        context: Context,
        launcher: BionicProgramLauncherComponent,
        isCancelled: () -> Boolean,
    ) {
        // Only the launch recorded as the capture launch in onGuestStarting builds. That needs map
        // upload on, code map support and a game.
        if (launcher !== captureLauncher) {
            return
        }
        // The first-run-count launch runs without caches, so nothing is built for it.
        if (launcher === uncachedLauncher || !PrefManager.fexCodeCacheUseEnabled) {
            return
        }
        val container = launcher.container ?: return
        val skipRequested = AtomicBoolean(false)
        val started = SystemClock.elapsedRealtime()
        try {
            // Maps waiting in the inbox may give something to build even when the
            // saved state has nothing.
            val inboxHasLeftovers = inboxDir(container).listFiles { f ->
                f.isFile && f.name.endsWith(".bin")
            }?.isNotEmpty() == true
            // When the inbox is empty, the saved state decides now, without starting a job.
            // Leftover maps are merged inside the job first.
            if (!inboxHasLeftovers) {
                val state = readState(container)
                val selection = selectImages(container, state, verbose = false)
                // This check runs with verbose off so the quick check does not repeat the
                // compile's skip logs.
                if (withCompiler(container, selection.images, verbose = false).isEmpty()) {
                    nothingToBuild(container, selection)
                    return
                }
            }
            // progress example: with done=2 and total=5 the splash shows 3 of 5, and with done=5
            // it stays at 5.
            val mode = Mode(
                beforeLaunch = true,
                onProgress = { done, total ->
                    // Shows the image being compiled, one past the finished ones.
                    showProgress(context, minOf(done + 1, total), total)
                },
                stopRequested = {
                    when {
                        // The player's skip is reported before a cancelled launch when both hold.
                        skipRequested.get() -> "skipped by the player"
                        isCancelled() -> "the launch was cancelled"
                        else -> null
                    }
                },
            )
            // Checking for a running job and starting a new one happen under one lock, as in
            // afterSession, so two compiles never run at once.
            val target = synchronized(lock) {
                if (job?.isActive == true) {
                    null
                } else {
                    // stopForLaunch leaves a pre-launch build running.
                    jobBeforeLaunch = true
                    // jobBeforeLaunch is set before the launch, inside the same lock, so
                    // stopForLaunch never sees this job as stoppable.
                    scope.launch {
                        try {
                            buildForLaunch(context, container, launcher, mode, skipRequested, started)
                        } catch (e: Exception) {
                            Timber.tag(TAG).w(e, "Pre-launch build for ${container.id} failed")
                        }
                    }.also { job = it }
                }
            }
            if (target == null) {
                Timber.tag(TAG).i(
                    "Skip pre-launch build for ${container.id}: " +
                        "the compile from the last session is still running",
                )
                return
            }
            // The skip is offered only once the job runs; runBlocking below then blocks the
            // calling thread until the job ends.
            LaunchSkip.offer(skipRequested) { skipRequested.set(true) }
            // The launch waits for the build to end.
            runBlocking { target.join() }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Pre-launch build for ${container.id} failed")
        } finally {
            // This runs on every way out of the try, including the early returns.
            LaunchSkip.withdraw(skipRequested)
        }
    }

    /** One compile over the selected images. Null when it was skipped before it started. */
    private class Outcome(
        /** How many images were selected for this compile. */
        val images: Int,
        /** How many of them got a cache file. */
        val produced: Int,
        /** Set when the compile did not finish because it was stopped. */
        val ended: String?,
    )

    /** Pre-launch build: merges the inbox, then compiles the selected images while the splash shows the progress. */
    private suspend fun buildForLaunch(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        mode: Mode,
        skipRequested: AtomicBoolean,
        started: Long,
    ) {
        /**
         * This reads the state fresh inside the job, after any after-session compile has finished.
         */
        val state = readState(container)
        mergeAndPrune(container, state)

        val selection = selectImages(container, state, verbose = false)
        val actionable = withCompiler(container, selection.images, verbose = false)
        if (actionable.isEmpty()) {
            nothingToBuild(container, selection)
            return
        }
        /**
         * New blocks count against builtBlocks only while the image's cache file exists. For
         * example, 1200 blocks with 1000 built gives 200, or 1200 if the cache is gone.
         */
        val newBlocks = actionable.sumOf { (_, image) ->
            (image.optInt("blocks") -
                if (File(cacheDir(container), image.optString("cacheName")).isFile) {
                    image.optInt("builtBlocks", 0)
                } else {
                    0
                }).coerceAtLeast(0)
        }
        Timber.tag(TAG).i(
            "Pre-launch build for ${container.id}: ${actionable.size} images, " +
                "$newBlocks new blocks",
        )

        // The bar shows 1 of N before the first image is done.
        showProgress(context, 1, actionable.size)
        /**
         * compile selects the images again after its own build check, so its count can differ from
         * this one. The logs below prefer the outcome's numbers.
         */
        val outcome = compile(context, container, launcher, state, mode)
        val seconds = (SystemClock.elapsedRealtime() - started) / 1000.0
        val produced = outcome?.produced ?: 0
        val images = outcome?.images ?: actionable.size
        /**
         * An ended of null means the compile ran to the end. Otherwise the player's skip is logged
         * first, then the stop reason, and "not started" when compile returned null without one.
         */
        when {
            outcome != null && outcome.ended == null ->
                Timber.tag(TAG).i("Pre-launch build finished in %.1f s".format(Locale.ROOT, seconds))
            skipRequested.get() ->
                Timber.tag(TAG).i(
                    "Pre-launch build skipped by the player after %.1f s: %d of %d images done"
                        .format(Locale.ROOT, seconds, produced, images),
                )
            else ->
                Timber.tag(TAG).i(
                    "Pre-launch build ended early after %.1f s (%s): %d of %d images done"
                        .format(
                            Locale.ROOT,
                            seconds,
                            outcome?.ended ?: mode.stopRequested() ?: "not started",
                            produced,
                            images,
                        ),
                )
        }
    }

    /** Shows a selection that built nothing in the log. */
    private fun nothingToBuild(container: Container, selection: Selection) {
        val waiting = if (selection.waitingBlocks > 0) {
            " (${selection.waitingBlocks} new blocks below the rebuild threshold)"
        } else {
            ""
        }
        Timber.tag(TAG).i("Nothing to build for ${container.id}$waiting")
    }

    /** Merges the inbox into the saved maps and prunes the images not seen for a long time. */
    private fun mergeAndPrune(container: Container, state: JSONObject) {
        // Merging first refreshes lastSeen, so images seen in this session are never pruned by the
        // same pass.
        mergeInbox(container, state)
        pruneStaleImages(container, state)
        writeState(container, state)
    }

    /** A session's code map, read for the merge. */
    private class SessionImage(
        /** The path record of the image. */
        val record: ByteArray,
        val path: String,
        val bits: Int,
    ) {
        val offsets = Offsets()
    }

    internal suspend fun compileAfterSession(
        context: Context,
        container: Container,
        session: BionicProgramLauncherComponent?,
    ) {
        val state = readState(container)

        // The maps are merged even while the caches are off, so they stay
        // complete for a later build.
        mergeAndPrune(container, state)

        // This is checked after the merge, so the maps stay complete even with caches off.
        if (!PrefManager.fexCodeCacheUseEnabled) {
            skip(container, "FEX code caches are off; the maps are kept for a later build")
            return
        }
        if (session == null) {
            skip(container, "no launcher from this session")
            return
        }
        compile(context, container, session, state, afterSessionMode)
    }

    /**
     * Runs the offline compiler over the selected images in Wine and moves the
     * caches it writes into the cache folder. Waits for the running Wine processes
     * to end first. Null when the compile was skipped before it started.
     */
    private suspend fun compile(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        state: JSONObject,
        mode: Mode,
    ): Outcome? {
        // A stop requested before the start returns null, the same as any other skip.
        mode.stopRequested()?.let { reason ->
            return compileSkipped(container, reason)
        }
        if (!PrefManager.fexCodeCacheUseEnabled) {
            return compileSkipped(container, "FEX code caches are off")
        }
        // An after-session compile never runs while a game session exists. A pre-launch build runs
        // during one by design.
        if (!mode.beforeLaunch && PluviaApp.xEnvironment != null) {
            return compileSkipped(container, "a game session is active")
        }
        // waitForWineToExit has already logged the reason when it returns false.
        if (!waitForWineToExit(container, mode.stopRequested)) {
            return null
        }
        // This is checked again because the wait above can take up to 15 s.
        mode.stopRequested()?.let { reason ->
            return compileSkipped(container, reason)
        }

        val (build, buildConfig) = buildOf(context, container, launcher)
        // The build id is taken again from the compile's launcher. A change clears the marks
        // before selection, and the state is saved below either way.
        invalidateIfBuildChanged(container, state, build)

        for (hostedName in HOSTED_LEFTOVERS) {
            File(container.rootDir, hostedName).delete()
        }

        val chosen = selectImages(container, state)
        val actionable = withCompiler(container, chosen.images, verbose = true)
        // The state is saved even when nothing is built, which keeps the invalidation above.
        writeState(container, state)

        if (actionable.isEmpty()) {
            return compileSkipped(container, "nothing new to compile")
        }

        val staging = stagingDir(container)
        val outputs = logsDir(container)
        // Staging and logs are emptied so that old caches and exit files are never read as this
        // run's output.
        for (directory in listOf(staging, outputs)) {
            directory.mkdirs()
            directory.listFiles()?.forEach { it.delete() }
        }

        // FEX_APP_CONFIG_LOCATION points Wine's FEX at this work directory, so the compiler reads
        // this Config.json. It carries the same codegen settings that went into the build id.
        val config = File(workDir(container), "Config.json")
        config.writeText(
            JSONObject().put(
                "Config",
                JSONObject().apply { buildConfig.forEach { (key, value) -> put(key, value) } }
                    .put("EnableCodeCachingWIP", "1")
                    .put("SilentLog", "0"),
            ).toString(),
        )

        // %ERRORLEVEL% goes to a file per image, so each image's exit code can be
        // read after the run.
        val batch = actionable.joinToString("\r\n", prefix = "@echo off\r\n", postfix = "\r\n") { (name, image) ->
            val exe = "C:\\windows\\system32\\FEXOfflineCompiler${image.optInt("bits")}.exe"
            val log = "$DRIVE_CACHE\\logs\\$name"
            "$exe generate --fileid $name --outdir $DRIVE_CACHE\\staging/ " +
                "$DRIVE_CACHE\\maps\\$name.bin > $log.out.txt 2> $log.err.txt\r\n" +
                "echo %ERRORLEVEL% > $log.exit.txt"
        }
        File(workDir(container), "compile.bat").writeText(batch)

        Timber.tag(TAG).i(
            "Compile started for ${container.id}, FEX ${container.fexCoreVersion}, config $buildConfig: " +
                "${actionable.size} images: " +
                actionable.joinToString { (name, image) ->
                    "${image.optString("name")} ($name, ${image.optInt("blocks")} blocks, ${image.optInt("bits")}-bit)"
                },
        )

        val startedAt = SystemClock.elapsedRealtime()
        val env = EnvVars().apply {
            put("WINEPREFIX", ContainerOverlay.canonicalHostPath(File(container.rootDir, ".wine")))
            put("FEX_APP_CONFIG_LOCATION", "$DRIVE_CACHE\\")
            put("WINEDEBUG", "+err")
        }
        // These variable names are passed to the launcher along with env. They are the caching
        // flag, the code map extensions and every capture option key.
        val guestEnv = arrayOf("FEX_ENABLECODECACHINGWIP", "FEX_CODEMAPEXTENSIONS") +
            FexCodeMaps.captureOptions().keys

        // The run is async so the loop below can poll for a stop, the time limit and the progress
        // while Wine runs.
        val runDeferred = scope.async {
            fexCodeCachesCompileRun(launcher, env, guestEnv)
        }
        // This local shadows the object's stopReason field. Inside compile it holds only this
        // run's end reason, while afterSessionMode keeps reading the field.
        var stopReason: String? = null
        var loggedCount = 0

        // A stop request takes precedence over the time limit as the reason. Once set, the reason
        // is kept until the loop breaks.
        fun pollStop() {
            mode.stopRequested()?.let { reason ->
                stopReason = "stopped: $reason"
                return
            }
            if (SystemClock.elapsedRealtime() - startedAt > COMPILE_TIMEOUT_MS) {
                stopReason = "hit the 10-minute limit"
            }
        }

        while (runDeferred.isActive) {
            pollStop()
            if (stopReason != null) {
                break
            }
            if (mode.beforeLaunch) {
                // Each finished image leaves an .exit.txt in the logs folder.
                val logged = outputs.list { _, name -> name.endsWith(".exit.txt") }?.size ?: 0
                // Progress is reported only while some images are still unfinished. The count
                // comes from the .exit.txt files, which is why the logs folder is emptied first.
                if (logged != loggedCount && logged < actionable.size) {
                    loggedCount = logged
                    mode.onProgress(logged, actionable.size)
                }
            }
            // Waits up to a quarter second, and ends early once the run has finished.
            withTimeoutOrNull(250) { fexCodeCachesCompileJoin9(runDeferred) }
        }
        stopReason?.let { reason ->
            Timber.tag(TAG).w("Compile for ${container.id} $reason; killing its Wine processes")
        }

        // A pre-launch build always ends with wineserver -k, even when it finished, so no Wine
        // process of the compile is left when the game starts.
        if (stopReason != null || mode.beforeLaunch) {
            // Ends the Wine processes of the compile.
            try {
                launcher.execShellCommand("wineserver -k", true, env, guestEnv)
            } catch (t: Throwable) {
                Timber.tag(TAG).w(t, "wineserver -k after the compile failed")
            }
            // Waits up to five seconds for the run to end after the kill.
            withTimeoutOrNull(KILL_DRAIN_MS) { fexCodeCachesCompileJoin13(runDeferred) }
        }

        // The output can only be read once the run has actually finished.
        if (runDeferred.isCompleted && !runDeferred.isCancelled) {
            // await runs only on a finished, uncancelled run, so it cannot suspend here. A failed
            // run counts as empty output.
            runCatching { runDeferred.await() }.getOrDefault("").let { output ->
                if (output.isNotBlank()) {
                    Timber.tag(TAG).i("Wine output:\n${output.tail()}")
                }
            }
        }

        // Caches of the images finished before a stop or timeout are still saved.
        val (produced, failed, written) = saveCaches(container, actionable)

        // The cap is applied after the new caches are in place, so they count toward it and can be
        // evicted.
        val total = enforceCap(container, state)
        writeState(container, state)
        val reason = stopReason?.let { " ($it)" } ?: ""
        Timber.tag(TAG).i(
            "Compile finished for ${container.id} in %.1f s%s: %d caches written (%s), %d failed; container caches now %s"
                .format(
                    Locale.ROOT,
                    (SystemClock.elapsedRealtime() - startedAt) / 1000.0,
                    reason,
                    produced,
                    mb(written),
                    failed,
                    mb(total),
                ),
        )
        return Outcome(actionable.size, produced, stopReason)
    }

    /** The images to build, and the new blocks of the others that wait below the rebuild threshold. */
    private class Selection(
        val images: List<Pair<String, JSONObject>>,
        val waitingBlocks: Int,
    )

    /**
     * The images that have to be built, and how many new blocks of the rest are
     * waiting below the threshold. An image whose last compile failed at its current
     * block count only becomes selectable once its map grows.
     */
    private fun selectImages(
        container: Container,
        state: JSONObject,
        verbose: Boolean = true,
    ): Selection {
        val images = imagesOf(state)
        val actionable = mutableListOf<Pair<String, JSONObject>>()
        var deferred = 0
        var deferredIgnored = 0
        for (fileId in images.keys()) {
            val image = images.getJSONObject(fileId)
            val name = image.optString("name")
            val blocks = image.optInt("blocks")
            val cacheName = image.optString("cacheName")
            // An image with no blocks, or whose map file is gone, is never selectable.
            if (blocks == 0 || !File(mapsDir(container), "$fileId.bin").isFile) {
                continue
            }
            // Rebuilt only once at least ten percent of their blocks are new.
            val builtBlocks = image.optInt("builtBlocks", -1)
            // The threshold applies only while the image's cache file still exists. A missing
            // cache, or a builtBlocks of -1 or 0, falls through to a full rebuild.
            if (builtBlocks > 0 &&
                cacheName.isNotEmpty() &&
                File(cacheDir(container), cacheName).isFile
            ) {
                val newBlocks = (blocks - builtBlocks).coerceAtLeast(0)
                // Long arithmetic keeps large block counts from overflowing Int. For example, with
                // 1000 built blocks, 1090 blocks gives 9000 < 10000 and waits, while 1100 blocks
                // gives 10000 and is rebuilt.
                if (newBlocks * 100L < builtBlocks * REBUILD_PERCENT) {
                    deferred++
                    deferredIgnored += newBlocks
                    continue
                }
            }
            // The -1 default can never match, because blocks is above zero here. A recorded
            // failure blocks the image only at exactly that block count.
            if (image.optInt("failedBlocks", -1) == blocks) {
                if (verbose) {
                    Timber.tag(TAG).i(
                        "Skip $name ($fileId): its compile failed at $blocks blocks " +
                            "and the map has not grown",
                    )
                }
                continue
            }
            // Evicted for the cap: only rebuilt once the map has doubled.
            val evictedAt = image.optInt("evictedAtBlocks")
            // For example, an image evicted at 800 blocks is skipped until its map reaches 1600.
            if (evictedAt > 0 && blocks < evictedAt * 2) {
                if (verbose) {
                    Timber.tag(TAG).i(
                        "Skip $name ($fileId): evicted for the storage cap at $evictedAt " +
                            "blocks; waiting for ${evictedAt * 2}",
                    )
                }
                continue
            }
            actionable += fileId to image
        }
        if (deferred > 0 && verbose) {
            Timber.tag(TAG).i(
                "$deferred images have a current cache; $deferredIgnored new blocks " +
                    "below the rebuild threshold",
            )
        }
        // Images with the most blocks first.
        actionable.sortWith(FexCodeCachesSelectImagesComparator())
        /**
         * With the largest images first, a stop or the 10-minute limit cuts off the smallest ones.
         */
        return Selection(actionable, deferredIgnored)
    }

    /** Keeps this session's code maps in the inbox for the next merge. */
    private fun linkSessionMaps(container: Container) {
        val files = FexCodeMaps.codeMapDir(container)
            .listFiles { f -> f.isFile && f.name.endsWith(".bin") }
            .orEmpty()
        if (files.isEmpty()) {
            Timber.tag(TAG).i("No code maps from this session")
            return
        }
        val dir = inboxDir(container).apply { mkdirs() }
        // A hard link avoids a second copy; a copy is the fallback.
        var kept = 0
        for (file in files) {
            val target = File(dir, file.name)
            if (!target.exists()) {
                try {
                    Os.link(file.path, target.path)
                } catch (e: Exception) {
                    try {
                        file.copyTo(target, overwrite = true)
                    } catch (e2: Exception) {
                        Timber.tag(TAG).w(e2, "Could not keep code map ${file.name}")
                        continue
                    }
                }
                kept++
            }
        }
        // At most 20 maps wait in the inbox.
        val inbox = dir.listFiles { f -> f.isFile }.orEmpty()
        inbox.sortedByDescending { it.name }.drop(20).forEach { surplus ->
            Timber.tag(TAG).w("Dropping code map ${surplus.name} from the inbox: more than 20 waiting")
            surplus.delete()
        }
        Timber.tag(TAG).i("Kept $kept of ${files.size} code maps from this session for the compile")
    }

    /**
     * Folds the inbox maps into the saved maps, one map file per image. The inbox
     * is emptied only after the maps have been written.
     */
    private fun mergeInbox(container: Container, state: JSONObject) {
        // Sorting by name fixes the merge order, and with it which path wins for an id that
        // several maps name.
        val files = inboxDir(container).listFiles { f -> f.isFile && f.name.endsWith(".bin") }
            .orEmpty().sortedWith(FexCodeCachesMergeInboxComparator())
        if (files.isEmpty()) {
            return
        }

        val sessions = HashMap<Long, SessionImage>()
        var skippedWine = 0
        for (file in files) {
            try {
                val info = FexCodeMaps.readInfo(file)
                if (info == null) {
                    Timber.tag(TAG).w("Ignoring unreadable code map ${file.name} (${file.length()} B)")
                    continue
                }
                // Maps of games with their own FEX config are left out.
                if (FEXCoreManager.findAppConfigExeName(info.mainExe) != null) {
                    Timber.tag(TAG).i(
                        "Ignoring code map ${file.name}: ${info.mainExe} runs with its own FEX config",
                    )
                    continue
                }
                val headers = HashMap<Long, ByteArray>()
                val offsets = HashMap<Long, Offsets>()
                // Records with a real file id are block offsets. A file id of -1 with a value of
                // -1 marks a path record, whose id is read as a little-endian long at byte 12. Any
                // other record is ignored.
                FexCodeMaps.forEachRecord(file.readBytes()) { fileIdValue, value, bytes ->
                    if (fileIdValue != -1L) {
                        offsets.getOrPut(fileIdValue) { Offsets() }.add(value)
                    } else if (value == -1) {
                        // A path record; its file id sits at byte 12.
                        headers[ByteBuffer.wrap(bytes, 12, 8).order(ByteOrder.LITTLE_ENDIAN).long] = bytes
                    }
                }
                // An id needs both a path record and at least one offset. Either one on its own is
                // dropped.
                headers.forEach { (fileIdValue, headerRecord) ->
                    val offsetList = offsets[fileIdValue] ?: return@forEach
                    val path = recordPath(headerRecord)
                    // Maps of the recorder itself are left out.
                    if (RuntimeCapture.isRecorder(path)) {
                        return@forEach
                    }
                    // Wine's own images are not compiled.
                    if (isWineBuiltin(path)) {
                        skippedWine++
                        return@forEach
                    }
                    // First path seen for an id wins.
                    val session = sessions.getOrPut(fileIdValue) {
                        SessionImage(headerRecord, path, info.bitness)
                    }
                    for (i in 0 until offsetList.size) {
                        session.offsets.add(offsetList.values[i])
                    }
                }
            } catch (e: Exception) {
                // A file that fails here is still deleted with the rest of the inbox below.
                Timber.tag(TAG).w(e, "Could not read code map ${file.name}")
            }
        }

        // The ledger's blocks join the session blocks before the union, so they also end up in the
        // saved map.
        addSentBlocks(container, sessions)

        val images = imagesOf(state)
        val now = System.currentTimeMillis()
        val dir = mapsDir(container).apply { mkdirs() }
        for ((id, session) in sessions) {
            val fileId = fileIdHex(id)
            val mapFile = File(dir, "$fileId.bin")
            // These are the blocks of the saved map for this id only, sorted and distinct.
            val previous = readMapBlocks(mapFile, id)

            val union = Offsets().also { offsets ->
                previous.forEach(offsets::add)
                for (i in 0 until session.offsets.size) {
                    offsets.add(session.offsets.values[i])
                }
            }.sortedDistinct()

            val image = images.optJSONObject(fileId) ?: JSONObject().also {
                images.put(fileId, it)
            }
            image.put("path", session.path)
                .put("name", imageName(session.path))
                .put("bits", session.bits)
                .put("lastSeen", now)

            // The union contains the previous blocks, so a larger size means the map grew. A map
            // that is already complete is not rewritten.
            if (union.size > previous.size || !mapFile.isFile) {
                // If the move fails this throws out of mergeInbox before the inbox is emptied, so
                // the session maps stay for a later merge.
                writeMap(mapFile, id, session.record, union)
                Timber.tag(TAG).i(
                    "Merged ${imageName(session.path)} ($fileId, ${session.bits}-bit): " +
                        "+${union.size - previous.size} new blocks, ${union.size} total",
                )
            }
            // blocks always equals the number of distinct offsets now in the saved map.
            image.put("blocks", union.size)
        }

        // The maps are saved; only now may the inbox be emptied.
        for (file in files) {
            file.delete()
        }
        Timber.tag(TAG).i(
            "Merged ${files.size} code maps: ${sessions.size} images, " +
                "$skippedWine Wine builtin images left out",
        )
    }

    /** Adds the blocks listed in the container's uploaded-block ledger to the session images. */
    private fun addSentBlocks(container: Container, sessions: Map<Long, SessionImage>) {
        val file = FexCodeMaps.sentBlocksFile(container)
        if (sessions.isEmpty() || !file.isFile) {
            return
        }
        runCatching {
            // Entries of 12 bytes: file id, then block offset.
            val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // A trailing entry shorter than 12 bytes is ignored. Entries for ids not merged in
            // this pass are dropped.
            while (buffer.remaining() >= 12) {
                val fileId = buffer.long
                val offset = buffer.int
                sessions[fileId]?.offsets?.add(offset)
            }
        }.exceptionOrNull()?.let { e ->
            Timber.tag(TAG).w(e, "Could not read the uploaded-block ledger")
        }
    }

    /** The path of a path record: UTF-8 from byte 20 up to the first NUL byte. */
    internal fun recordPath(record: ByteArray): String {
        // Without a NUL byte the path runs to the end of the record. For example, bytes 20 onward
        // "C:\a.exe\0…" give "C:\a.exe".
        var end = 20
        while (end < record.size && record[end] != 0.toByte()) {
            end++
        }
        return String(record, 20, end - 20)
    }

    /** True for images under a `X:\windows\` directory, the ones that come with Wine. */
    internal fun isWineBuiltin(path: String): Boolean = path.lowercase(Locale.ROOT).contains(":\\windows\\")

    /**
     * Both separators count, so "C:\games\a.exe" and "C:/games/a.exe" both give "a.exe".
     */
    internal fun imageName(path: String): String = path.substringAfterLast('\\').substringAfterLast('/')

    /**
     * Negative ids print as their 64-bit two's complement, so -1 gives "ffffffffffffffff", the
     * same form imagePaths parses.
     */
    private fun fileIdHex(id: Long): String = String.format("%016x", id)

    private fun readMapBlocks(file: File, fileId: Long): IntArray {
        if (!file.isFile) {
            return intArrayOf()
        }
        val offsets = Offsets()
        FexCodeMaps.forEachRecord(file.readBytes()) { recordId, value, _ ->
            if (recordId == fileId) {
                offsets.add(value)
            }
        }
        return offsets.sortedDistinct()
    }

    /**
     * The file holds the path record first, then 12 bytes per offset: an 8-byte id and a 4-byte
     * offset, little-endian.
     */
    private fun writeMap(file: File, fileId: Long, record: ByteArray, offsets: IntArray) {
        // The path record, then one 12-byte record (file id, offset) per block;
        // written to a temp file and moved into place.
        val buffer = ByteBuffer.allocate(record.size + offsets.size * 12)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(record)
        offsets.forEach { offset ->
            buffer.putLong(fileId).putInt(offset)
        }
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeBytes(buffer.array())
        // The rename replaces an existing map in one step, so a reader never sees a half-written
        // file.
        if (!temp.renameTo(file)) {
            temp.delete()
            throw IllegalStateException("cannot move ${temp.path} into place")
        }
    }

    /** Drops the maps and caches of images not loaded for 60 days. */
    private fun pruneStaleImages(container: Container, state: JSONObject) {
        val images = imagesOf(state)
        val cutoff = System.currentTimeMillis() - STALE_MS
        // The keys are copied first, because entries are removed while looping.
        for (fileId in images.keys().asSequence().toList()) {
            val image = images.getJSONObject(fileId)
            // An image without lastSeen reads as 0 and is dropped. The cutoff is 5,184,000,000 ms
            // back.
            if (image.optLong("lastSeen") < cutoff) {
                File(mapsDir(container), "$fileId.bin").delete()
                image.optString("cacheName").takeIf { it.isNotEmpty() }?.let { cacheName ->
                    File(cacheDir(container), cacheName).delete()
                }
                images.remove(fileId)
                Timber.tag(TAG).i("Dropped ${image.optString("name")} ($fileId): not loaded for 60 days")
            }
        }
    }

    /**
     * Moves the caches the compile wrote from the staging folder into the cache
     * folder and records them. Returns the caches written, the images that failed
     * and the bytes written.
     */
    private fun saveCaches(
        container: Container,
        actionable: Iterable<Pair<String, JSONObject>>,
    ): Triple<Int, Int, Long> {
        val cacheDir = cacheDir(container).apply { mkdirs() }
        val stagingDir = stagingDir(container)
        val outputs = logsDir(container)
        var produced = 0
        var failed = 0
        var written = 0L
        for ((fileId, image) in actionable) {
            val name = image.optString("name")
            val blocks = image.optInt("blocks")
            val cacheFile = stagingDir.listFiles { f ->
                f.isFile && f.name.endsWith("-$fileId-0000000000000000")
            }.orEmpty().firstOrNull()
            // Without an exit file the cache file alone counts.
            val exit = File(outputs, "$fileId.exit.txt").takeIf { it.isFile }?.readText()?.trim()
            // A cache counts only if it is non-empty and the exit code is 0 or missing. Echo
            // writes the code with trailing whitespace, which trim removes. An exit of 0 without a
            // cache file counts as a failure.
            if (cacheFile != null && cacheFile.length() > 0 && (exit == null || exit == "0")) {
                val target = File(cacheDir, cacheFile.name)
                if (cacheFile.renameTo(target)) {
                    image.put("builtBlocks", blocks)
                        .put("cacheName", target.name)
                        .put("cacheSize", target.length())
                    image.remove("failedBlocks")
                    image.remove("evictedAtBlocks")
                    produced++
                    written += target.length()
                    Timber.tag(TAG).i("Cache ${target.name}: ${target.length()} B from $blocks blocks")
                } else {
                    Timber.tag(TAG).w("Could not move ${cacheFile.name} into ${cacheDir.path}")
                }
            } else if (exit != null) {
                // Not tried again until the map grows.
                failed++
                image.put("failedBlocks", blocks)
                // This image gets failedBlocks set to its current count, so selectImages skips it
                // until the map grows.
                Timber.tag(TAG).w(
                    "Compile of $name ($fileId) failed (exit $exit):\n" +
                        listOf("out", "err").joinToString("\n") { out ->
                            File(outputs, "$fileId.$out.txt").takeIf { f -> f.isFile }?.readText().orEmpty()
                        }.tail(),
                )
            } else {
                Timber.tag(TAG).i("Not compiled: $name ($fileId); the run ended before it")
            }
        }
        // Staging is emptied so that files that were not moved never count for a later run.
        stagingDir.listFiles()?.forEach { it.delete() }
        return Triple(produced, failed, written)
    }

    /** Removes cache files until the container's caches are back under the cap. Returns their total size. */
    private fun enforceCap(container: Container, state: JSONObject): Long {
        val cacheDir = cacheDir(container)
        val files = cacheDir.listFiles { f -> f.isFile } ?: emptyArray()
        var total = files.sumOf { it.length() }
        if (total <= CACHE_CAP_BYTES) {
            return total
        }
        val images = imagesOf(state)
        val imageByCache = mutableMapOf<String, JSONObject>()
        for (fileId in images.keys()) {
            // Images without a cache map to the key "", which no listed file has. When two images
            // name the same cache, the last one read wins.
            images.getJSONObject(fileId).apply { imageByCache[optString("cacheName")] = this }
        }
        // Caches no image refers to go first, then those of the least recently seen
        // images, then the ones built from the fewest blocks.
        val victims = files
            .sortedWith(
                compareBy<File> { if (it.name in imageByCache) 1 else 0 }
                    .thenBy { imageByCache[it.name]?.optLong("lastSeen") ?: 0L }
                    .thenBy { imageByCache[it.name]?.optInt("builtBlocks") ?: 0 },
            )
        // The sort puts unreferenced caches first (key 0), then the oldest lastSeen, then the
        // lowest builtBlocks. Deletion stops as soon as the total is at or under 536,870,912
        // bytes.
        for (file in victims) {
            if (total <= CACHE_CAP_BYTES) {
                break
            }
            val size = file.length()
            if (!file.delete()) {
                continue
            }
            total -= size
            // The cache marks go, and evictedAtBlocks keeps the old build size for the doubling
            // rule in selectImages. A file that cannot be deleted is skipped and not subtracted.
            imageByCache[file.name]?.let { owner ->
                owner.put("evictedAtBlocks", owner.optInt("builtBlocks"))
                owner.remove("builtBlocks")
                owner.remove("cacheName")
                owner.remove("cacheSize")
            }
            Timber.tag(TAG).i("Evicted ${file.name} (${size} B): caches over the ${mb(CACHE_CAP_BYTES)} cap")
        }
        return total
    }

    /**
     * Moves the caches aside for a launch that gathers its first run counts;
     * [restoreHeldCaches] brings them back.
     */
    private fun holdCaches(container: Container) {
        val cacheDir = cacheDir(container)
        val files = cacheDir.listFiles { f -> f.isFile } ?: emptyArray()
        val heldDir = heldDir(container).apply { mkdirs() }
        var held = 0
        for (file in files) {
            // A cache whose rename fails stays in the cache folder and is used by this launch.
            if (file.renameTo(File(heldDir, file.name))) {
                held++
            }
        }
        Timber.tag(TAG).i("Holding $held code caches aside for one session of ${container.id}")
    }

    /**
     * Deletes all caches and the cache marks of the images when the FEX build or
     * its codegen settings changed. True when the state changed.
     */
    private fun invalidateIfBuildChanged(
        container: Container,
        state: JSONObject,
        build: String,
    ): Boolean {
        // A state without a build reads as "", so the first check always clears any caches that
        // are present.
        val stored = state.optString("build")
        if (stored == build) {
            return false
        }
        val cacheDir = cacheDir(container)
        val files = cacheDir.listFiles { f -> f.isFile } ?: emptyArray()
        val bytes = files.sumOf { it.length() }
        // Only deleted files are counted, while the byte total covers every file listed.
        val deleted = files.count { it.delete() }
        // The maps stay; only the cache marks go.
        val images = imagesOf(state)
        images.keys().forEach { fileId ->
            images.getJSONObject(fileId).run {
                remove("builtBlocks")
                remove("cacheName")
                remove("cacheSize")
                remove("failedBlocks")
                remove("evictedAtBlocks")
            }
        }
        state.put("build", build)
        Timber.tag(TAG).i(
            "FEX build or settings changed (${stored.ifEmpty { "none" }} -> $build): " +
                "deleted $deleted caches (${mb(bytes)})",
        )
        return true
    }

    /**
     * With code caches off, deletes the cache files and the cache marks of the
     * images. True when the state changed.
     */
    private fun deleteCachesWhileOff(container: Container, state: JSONObject): Boolean {
        val caches = cacheDir(container).listFiles { f -> f.isFile } ?: emptyArray()
        // optJSONObject does not create the images key, so an empty state stays unchanged.
        val images = state.optJSONObject(KEY_IMAGES)
        val mentions = images?.keys()?.asSequence()
            ?.map { fileId -> images.getJSONObject(fileId) }
            ?.filter { it.has("builtBlocks") || it.has("cacheName") || it.has("cacheSize") }
            ?.toList()
            .orEmpty()
        if (caches.isEmpty() && mentions.isEmpty()) {
            return false
        }
        val bytes = caches.sumOf { it.length() }
        val deleted = caches.count { it.delete() }
        mentions.forEach { image ->
            image.remove("builtBlocks")
            image.remove("cacheName")
            image.remove("cacheSize")
        }
        Timber.tag(TAG).i(
            "Code caches are off: deleted $deleted caches (${mb(bytes)}) for ${container.id}",
        )
        // Deleting only files leaves the state as it was, so true means the marks changed and the
        // state needs writing.
        return mentions.isNotEmpty()
    }

    /** Moves held caches back into the cache folder. */
    private fun restoreHeldCaches(container: Container) {
        try {
            val heldDir = heldDir(container)
            val held = heldDir.listFiles { f -> f.isFile }.orEmpty()
            // A leftover empty held folder is still removed below.
            if (held.isEmpty() && !heldDir.exists()) {
                return
            }
            val cacheDir = cacheDir(container).apply { mkdirs() }
            var restored = 0
            for (file in held) {
                val target = File(cacheDir, file.name)
                // A cache built in the meantime wins; the held copy goes.
                if (target.exists()) {
                    file.delete()
                } else if (file.renameTo(target)) {
                    restored++
                }
            }
            // File.delete fails on a folder that is not empty, so a cache that could not move
            // keeps the folder for the next restore.
            heldDir.delete()
            if (held.isNotEmpty()) {
                Timber.tag(TAG).i("Restored $restored held code caches for ${container.id}")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not restore the held code caches")
        }
    }

    /** Shows the build progress on the splash screen. */
    private fun showProgress(context: Context, done: Int, total: Int) {
        PluviaApp.events.emit(
            AndroidEvent.SetBootingSplashText(
                context.getString(R.string.fex_code_cache_building, done, total),
            ),
        )
    }

    private fun compileSkipped(container: Container, reason: String): Outcome? {
        skip(container, reason)
        return null
    }

    /**
     * This path is the host side of DRIVE_CACHE's parent, and the two must name the same folder.
     */
    private fun fexDir(container: Container): File =
        File(container.rootDir, ".wine/drive_c/users/xuser/AppData/Local/fex-emu")

    private fun cacheDir(container: Container): File = File(fexDir(container), "cache")

    private fun workDir(container: Container): File = File(fexDir(container), "jalmetra")

    private fun inboxDir(container: Container): File = File(workDir(container), "inbox")

    private fun mapsDir(container: Container): File = File(workDir(container), "maps")

    private fun stagingDir(container: Container): File = File(workDir(container), "staging")

    private fun logsDir(container: Container): File = File(workDir(container), "logs")

    /** Where the caches wait during a session that runs without them. */
    private fun heldDir(container: Container): File = File(workDir(container), "held-caches")

    private fun skip(container: Container, reason: String) {
        Timber.tag(TAG).i("Skip compile for ${container.id}: $reason")
    }

    /** Waits up to 15 s for the running Wine processes to end. True when the compile may start. */
    private suspend fun waitForWineToExit(
        container: Container,
        stopRequested: () -> String?,
    ): Boolean {
        // The loop polls every 500 ms, so it checks about 30 times before giving up.
        val deadline = SystemClock.elapsedRealtime() + 15_000
        while (true) {
            // With no Wine processes it returns true, even after a stop request; compile checks
            // for a stop again.
            val running = ProcessHelper.listRunningWineProcesses()
            if (running.isEmpty()) {
                return true
            }
            if (stopRequested() != null ||
                SystemClock.elapsedRealtime() > deadline
            ) {
                skip(container, "Wine processes still running: ${running.joinToString()}")
                return false
            }
            delay(500)
        }
    }

    /** Keeps the images whose FEXOfflineCompiler for their bitness is in system32. */
    private fun withCompiler(
        container: Container,
        images: List<Pair<String, JSONObject>>,
        verbose: Boolean,
    ): List<Pair<String, JSONObject>> {
        // The bitness picks the compiler. An image without bits reads as 0.
        val system32 = File(container.rootDir, ".wine/drive_c/windows/system32")
        return images.filter { (fileId, image) ->
            val bits = image.optInt("bits")
            (File(system32, "FEXOfflineCompiler$bits.exe").isFile).also { present ->
                if (!present && verbose) {
                    Timber.tag(TAG).i(
                        "Skip ${image.optString("name")} ($fileId): no FEXOfflineCompiler$bits.exe in system32",
                    )
                }
            }
        }
    }

    /**
     * The build id and the codegen settings of a launch. The id is the FEX version
     * and a hash of the codegen options set by the preset and the launcher.
     */
    private fun buildOf(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
    ): Pair<String, SortedMap<String, String>> {
        val entries = sortedMapOf<String, String>()
        // The launcher's own variables are applied over the preset's, so they win on a shared
        // name.
        val preset = FEXCorePresetManager.getEnvVars(context, launcher.fexCorePreset).apply {
            launcher.envVars?.let { putAll(it) }
        }
        // Names match case-insensitively, and entries are stored under the short option name.
        for (name in preset) {
            CODEGEN_OPTIONS[name.uppercase(Locale.ROOT)]?.let { option ->
                entries[option] = preset.get(name)
            }
        }
        if (FexCodeMaps.indirectBranchesEnabled()) {
            entries["CodeMapIndirectBranches"] = "1"
        }
        // The sorted map gives a stable order. For example, MaxInst=500 and Multiblock=1 hash as
        // "MaxInst=500;Multiblock=1", and the first 8 bytes of the SHA-256 give 16 hex digits.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(entries.entries.joinToString(";").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        // The result looks like "<fexCoreVersion>/<16 hex digits>". Any change to a codegen
        // option, or to the indirect-branch flag, changes the id and clears the caches.
        return "${container.fexCoreVersion}/$fingerprint" to entries
    }

    private fun buildId(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
    ): String = buildOf(context, container, launcher).first

    private fun imagesOf(state: JSONObject): JSONObject = state.optJSONObject(KEY_IMAGES)
        ?: JSONObject().also { state.put(KEY_IMAGES, it) }

    /**
     * Any failure, including a missing file, gives an empty state that the next write replaces.
     */
    private fun readState(container: Container): JSONObject = try {
        JSONObject(File(container.rootDir, STATE_FILE).readText())
    } catch (e: Throwable) {
        // Missing, unreadable or not JSON: start from an empty state.
        JSONObject()
    }

    private fun writeState(container: Container, state: JSONObject) {
        try {
            val file = File(container.rootDir, STATE_FILE)
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(state.toString())
            // On a failed move the old state file stays and the temp file goes.
            if (!temp.renameTo(file)) {
                temp.delete()
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).w(e, "Could not save the code cache state")
        }
    }

    /**
     * Keeps the last 12 lines of long Wine and compiler output for the log.
     */
    private fun String.tail(): String = trim().lines().takeLast(12).joinToString("\n")

    /**
     * For example, 536,870,912 bytes shows as "512.0 MB".
     */
    private fun mb(bytes: Long): String = "%.1f MB".format(Locale.ROOT, bytes / 1_048_576.0)

    private const val TAG = "FexCodeCache"

    private const val STATE_FILE = ".jalmetra/fex-codecache.json"

    private const val KEY_IMAGES = "images"

    /** The work directory as Wine sees it. */
    private const val DRIVE_CACHE = "C:\\users\\xuser\\AppData\\Local\\fex-emu\\jalmetra"

    /** Leftover state files the compile deletes. */
    private val HOSTED_LEFTOVERS = listOf(
        ".jalmetra/fex-cache-installed.json",
        ".jalmetra/fex-image-hashes.json",
    )

    /** Images are rebuilt only once at least 10 % of their built blocks are new. */
    private const val REBUILD_PERCENT = 10L

    /** Cap for the cache folder of one container. */
    private const val CACHE_CAP_BYTES = 512L * 1024 * 1024

    /** Images not loaded for this long are dropped. */
    private const val STALE_MS = 60L * 24 * 60 * 60 * 1000

    /** Longest a compile may run. */
    private const val COMPILE_TIMEOUT_MS = 10L * 60 * 1000

    /** How long a launch waits for a stopped compile to end. */
    private const val KILL_AFTER_STOP_MS = 5_000L

    /** After the kill, how long [compile] waits for the run to end. */
    private const val KILL_DRAIN_MS = 5_000L
}

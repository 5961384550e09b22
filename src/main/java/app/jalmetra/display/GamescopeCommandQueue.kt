package app.jalmetra.display

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * Owns the ordering of gamescope con-var commands: callers set desired values
 * and submit one-shot actions; the queue decides what runs when.
 *
 * Until the session is reported applicable, actions are queued (deduplicated by
 * id) and desired values are only stored. Once applicable, submissions execute
 * immediately and every desired-state setter re-applies the whole group.
 *
 * The scaler has no con-var and is applied through GamescopeScalingCommand on a
 * dedicated thread whenever the desired scaler differs from the spawned one.
 */
object GamescopeCommandQueue {
    /**
     * Guards every mutable field below. Native commands and scaler restarts run outside it so
     * callers never block on them.
     */
    private val lock = Any()
    private val actions = LinkedHashMap<String, GamescopeConVar>()

    // Session inputs: captured in beginSession().
    private var gamescopeDir: File? = null
    private var x11DisplayPath: File? = null
    private var session = 0

    // Single daemon thread keeps scaler restarts serialized and off the
    // callers' threads.
    private val scalerExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "gamescope-scaler").apply { isDaemon = true }
        }

    /**
     * This gate decides whether setters and actions dispatch now or only store.
     */
    private var applicable = false

    private var filter: GamescopeScalingFilter? = null
    private var sharpness: Int? = null
    private var look: GamescopeLook? = null
    private var scaler: GamescopeScalingMode? = null
    /**
     * This is the scaler the compositor is running with. It changes only after a successful
     * restart in the same session.
     */
    private var spawnedScaler: GamescopeScalingMode? = null
    /**
     * Not set by beginSession, so it carries over into a new session until reset().
     */
    private var fpsLimit: Int? = null

    /**
     * Starts a fresh compositor session and adopts [state] as the baseline; the
     * scaler is treated as already spawned from state.scaler. Returns a session
     * token for [setApplicable], so reports for stale sessions are ignored.
     */
    @JvmStatic
    fun beginSession(
        gamescopeDir: File,
        x11DisplayPath: File,
        state: GamescopeState,
    ): Int =
        synchronized(lock) {
            this.gamescopeDir = gamescopeDir
            this.x11DisplayPath = x11DisplayPath
            filter = state.filter
            sharpness = state.sharpness
            look = state.look
            scaler = state.scaler
            spawnedScaler = state.scaler
            actions.clear()
            applicable = false
            // The incremented value is the token. Reports carrying an older value are ignored.
            ++session
        }

    /** Reports whether con-var dispatch is live for [session]; drains on gate-open. */
    @JvmStatic
    fun setApplicable(
        session: Int,
        applicable: Boolean,
    ) {
        val open =
            synchronized(lock) {
                if (session != this.session) return
                // Only a false-to-true transition drains. Repeated true reports do not
                // re-dispatch.
                val opened = applicable && !this.applicable
                this.applicable = applicable
                opened
            }
        if (open) reapply()
    }

    /** Drops all stored state and queued actions. */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            filter = null
            sharpness = null
            look = null
            fpsLimit = null
            scaler = null
            spawnedScaler = null
            gamescopeDir = null
            x11DisplayPath = null
            actions.clear()
            applicable = false
        }
    }

    fun setFilter(value: GamescopeScalingFilter) {
        val dispatchNow =
            synchronized(lock) {
                filter = value
                applicable
            }
        if (dispatchNow) reapply()
    }

    fun setScaler(value: GamescopeScalingMode) {
        val dispatchNow =
            synchronized(lock) {
                scaler = value
                applicable
            }
        if (dispatchNow) reapply()
    }

    fun setSharpness(value: Int) {
        val dispatchNow =
            synchronized(lock) {
                // Values are clamped to 0..5, so 9 is stored as 5 and -1 as 0.
                sharpness = value.coerceIn(0, 5)
                applicable
            }
        if (dispatchNow) reapply()
    }

    fun setLook(value: GamescopeLook) {
        val dispatchNow =
            synchronized(lock) {
                look = value
                applicable
            }
        if (dispatchNow) reapply()
    }

    fun setFpsLimit(value: Int) {
        val dispatchNow =
            synchronized(lock) {
                fpsLimit = value
                applicable
            }
        if (dispatchNow) reapply()
    }

    /** Submits the backend-dirty action. */
    fun nudgeDisplayMode() = submitAction(GamescopeConVar.BACKEND_SET_DIRTY)

    /** Triggers a one-shot action immediately when applicable, queued (dedup by id) otherwise. */
    fun submitAction(action: GamescopeConVar) {
        val dispatchNow =
            synchronized(lock) {
                if (!applicable) {
                    // A later action with the same id replaces the earlier one but keeps its
                    // original queue position.
                    actions[action.id] = action
                    false
                } else {
                    true
                }
            }
        if (dispatchNow) exec(action)
    }

    /**
     * Dispatches every stored con-var value, restarts the scaler when needed and
     * drains queued actions. Does nothing until the session is applicable.
     */
    fun reapply() {
        val filterSnap: GamescopeScalingFilter?
        val shpSnap: Int?
        val looSnap: GamescopeLook?
        val fpsSnap: Int?
        val hcDirSnap: File?
        val pending: List<GamescopeConVar>
        val restartScaler: Boolean
        // A snapshot is taken under the lock and then dispatched outside it. A setter racing with
        // this will trigger its own reapply.
        synchronized(lock) {
            if (!applicable) return
            filterSnap = filter
            shpSnap = sharpness
            looSnap = look
            fpsSnap = fpsLimit
            hcDirSnap = gamescopeDir
            // The queue is drained atomically, so each queued action is executed once.
            pending = actions.values.toList().also { actions.clear() }
            restartScaler = scaler != null && scaler != spawnedScaler
        }
        filterSnap?.let { exec(GamescopeConVar.SCALING_FILTER, it.id) }
        shpSnap?.let { exec(GamescopeConVar.SCALING_SHARPNESS, GamescopeSettings.sharpnessRawValue(it).toString()) }
        looSnap?.let {
            // OFF, or no gamescope directory, sends the look command with no path argument.
            val path = if (it != GamescopeLook.OFF && hcDirSnap != null) GamescopeSettings.lutPath(hcDirSnap, it) else ""
            exec(GamescopeConVar.SET_LOOK, path)
        }
        // The fps limit goes straight to the native library, not through a gamescope command.
        fpsSnap?.let { JalmeTraDrm.nativeSetFpsLimit(it) }
        // Conditions are checked again inside applyScaler, because state may change before the
        // executor runs it.
        if (restartScaler) scalerExecutor.execute { applyScaler() }
        // Queued actions run after all stored values have been sent.
        pending.forEach { exec(it) }
    }

    private fun applyScaler() {
        val targetScaler: GamescopeScalingMode
        val hcDir: File
        val x11Path: File
        val sessionAtStart: Int
        synchronized(lock) {
            if (!applicable) return
            val desired = scaler ?: return
            // An earlier queued restart may already have applied this scaler.
            if (desired == spawnedScaler) return
            targetScaler = desired
            hcDir = gamescopeDir ?: return
            x11Path = x11DisplayPath ?: return
            sessionAtStart = session
        }
        val status = GamescopeScalingCommand.apply(hcDir, x11Path, targetScaler)
        synchronized(lock) {
            // A restart from a superseded session must not claim the scaler.
            if (status != 0 || sessionAtStart != session) return
            spawnedScaler = targetScaler
        }
    }

    private fun exec(
        conVar: GamescopeConVar,
        value: String = "",
    ) {
        // With an empty value only the id is sent. Otherwise the result is "id value".
        val command = if (value.isEmpty()) conVar.id else "${conVar.id} $value"
        // Exceptions from the native call are logged, never thrown to callers.
        runCatching { JalmeTraDrm.nativeGamescopeCommand(command) }
            .onSuccess { status ->
                if (status == 0) {
                    Timber.i("GamescopeCommandQueue: applied '%s'", command)
                } else {
                    Timber.w("GamescopeCommandQueue: '%s' rejected (rc=%d)", command, status)
                }
            }.onFailure { e -> Timber.w(e, "GamescopeCommandQueue: '%s' failed", conVar.id) }
    }
}

package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.optimize.OptimizeController.CardRequest
import app.jalmetra.optimize.OptimizeController.ChangeResult
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The kind of change a rung makes, derived from its levers and the container
 * settings it sets.
 */
enum class OptimizeChange {
    /** The rung touches container settings, engine files or the registry. */
    SETTINGS,

    /** The rung changes the CPU list or sets a power cap. */
    CORES,

    /** The rung sets other keys or adjusts drirc. */
    COMPONENTS,

    /** The rung is an FPS cap. */
    FPS_HOLD;

    companion object {
        /** Applier extra keys plus screenSize; setting any of these counts as [SETTINGS]. */
        private val SETTINGS_KEYS = OptimizeApplier.EXTRA_KEYS + "screenSize"

        /**
         * Classify a rung. Checks run in a fixed order and the first match wins.
         * Returns null when the rung sets no container keys and has no Drirc lever.
         */
        fun of(rung: Rung): OptimizeChange? {
            // Checked before any lever, so an FPS cap rung is FPS_HOLD even if it also sets keys.
            if (rung.isFpsCap) return FPS_HOLD

            // Stripping "extras." lets "extras.screenSize" and "screenSize" match the same key.
            val setKeys = rung.levers
                .filterIsInstance<Lever.ContainerSet>()
                .flatMap { it.set }
                .map { it.first.removePrefix("extras.") }

            return when {
                // SETTINGS tests come before CORES, so a rung that sets both a settings key and
                // cpuList counts as SETTINGS.
                rung.levers.any { it is Lever.EngineFile || it is Lever.Registry } -> SETTINGS
                setKeys.any { it in SETTINGS_KEYS } -> SETTINGS
                setKeys.any { it.startsWith("cpuList") } -> CORES
                rung.levers.any { it is Lever.PowerCap } -> CORES
                // Any remaining set keys count as components.
                setKeys.isNotEmpty() -> COMPONENTS
                rung.levers.isEmpty() -> null
                rung.levers.none { it is Lever.Drirc } -> null
                else -> COMPONENTS
            }
        }
    }
}

/**
 * The shell around every record/file change Optimize writes: game-running guard, container
 * lookup, then under the mutex — read, [block] edits and decides, store, and remember the
 * card that came back if it differs from the stored one. After the lock that card is shown,
 * the `revision` tick advances and [flushOnChange] is launched in the controller's scope.
 * Cancellation throws; anything else is "failed".
 *
 * @param touchesFiles whether the change writes files, so a running game refuses it
 * ([ChangeResult.GAME_RUNNING]).
 * @param block does the change and returns the new local state plus whether it succeeded.
 */
internal suspend fun optimizeChange(
    touchesFiles: Boolean,
    context: Context,
    appId: String,
    what: String,
    block: suspend (Container, OptimizeStore, OptimizeLocalState) -> Pair<OptimizeLocalState, Boolean>,
): OptimizeController.ChangeResult {
    // The running-game check comes before any container lookup; changes that don't touch files go
    // ahead even while a game runs.
    if (touchesFiles && OptimizeController.isGameRunning()) return ChangeResult.GAME_RUNNING
    return try {
        // This return leaves the function directly, so a missing container skips the revision tick
        // and the follow-up.
        if (!ContainerUtils.hasContainer(context, appId)) return ChangeResult.NO_CONTAINER
        val container = ContainerUtils.getContainer(context, appId)
        val store = OptimizeStore(container.rootDir)
        var show: CardRequest? = null
        val result = OptimizeController.mutex.withLock {
            val state = store.read()
            val (next, refresh) = block(container, store, state)
            // The new state is stored even when the block reports failure, so a failed change
            // still persists its state.
            store.write(next)
            // A card is requested only when the new card is non-null and differs from the stored
            // one.
            next.card?.takeIf { it != state.card }?.let {
                show = CardRequest(appId, it, OptimizeController.shownEntitlement(next))
            }
            next to refresh
        }
        show?.let { OptimizeController.cardRequest.value = it }
        OptimizeController.revision.value += 1
        val appContext = context.applicationContext
        OptimizeController.scope.launch { flushOnChange(appContext, appId, store, container) }
        if (result.second) ChangeResult.DONE else ChangeResult.FAILED
    } catch (e: CancellationException) {
        // Rethrown so a cancelled caller is not reported as FAILED.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").e(e, "Optimize: $what failed")
        ChangeResult.FAILED
    }
}

package app.jalmetra.optimize

import app.jalmetra.utils.OptimizeState
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Stamps the pending trial rung with the time its session started, when that rung is the
 * current template's candidate and is not a revert.
 */
internal suspend fun markTrialSession(container: Container) {
    // No template id means no candidate to match, so this returns before locking.
    val candidateId = OptimizeState.templateId ?: return
    try {
        // Read and write share the mutex so a concurrent store update is not lost between them.
        OptimizeController.mutex.withLock {
            val store = OptimizeStore(container.rootDir)
            val state = store.read()
            val profile = state.activeProfile ?: return@withLock
            val ladder = state.ladder(profile)
            val pending = ladder.pending?.takeIf {
                it.revert == null && it.rung.rungId == candidateId
            } ?: return@withLock
            store.write(
                state.withLadder(
                    profile,
                    ladder.copy(pending = pending.copy(trialStartedAt = System.currentTimeMillis())),
                ),
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates; other failures are only logged and leave the
        // rung unstamped.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Optimize: marking the trial session failed")
    }
}

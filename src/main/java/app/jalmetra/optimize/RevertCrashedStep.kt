/*
 * At exit, takes off a pending step marked for revert after a crash, then bumps the shared
 * revision counter if the state changed.
 */
package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

suspend fun revertCrashedStep(container: Container, context: Context) {
    try {
        // switched is true only when takeOffFlagged returned a new state, which is written to the
        // store while the lock is still held.
        val switched = OptimizeController.mutex.withLock {
            val store = OptimizeStore(container.rootDir)
            val state = store.read()
            val profile = state.activeProfile
            // Nothing happens without an active profile, or when its ladder has no pending step or
            // a pending step with any other revert value.
            if (profile != null && state.ladder(profile).pending?.revert == "crash") {
                OptimizeController.takeOffFlagged(
                    context,
                    container,
                    store,
                    state,
                    profile,
                    "after the crash",
                )?.also(store::write) != null
            } else false
        }
        // The revision counter is bumped outside the lock and only after a successful write.
        if (switched) OptimizeController.revision.value++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure is only logged, so exit continues.
        Timber.tag("Optimize").w(e, "Optimize: taking the crashed step off at exit failed; the next launch does it")
    }
}

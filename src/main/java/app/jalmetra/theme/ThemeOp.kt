package app.jalmetra.theme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Runs an op once the theme index is ready and returns its failure as a
 * [Result] instead of throwing it. Cancellation is rethrown.
 */
internal suspend fun <T> ThemeManager.op(name: String, block: suspend () -> T): Result<T> {
    // Without init the listing never arrives, so waiters are released here rather than left
    // hanging.
    if (!started.get()) {
        // init was never called: release whoever waits for the listing and fail.
        _themesListed.value = true
        return Result.failure(IllegalStateException("ThemeManager.init was not called"))
    }
    // The ops read files and the network, so they run on the IO dispatcher whoever calls them.
    return withContext(Dispatchers.IO) {
        try {
            ready.await()
            // Preparation runs under the mutex only while listed is false.
            if (!listed) mutex.withLock { prepareLocked() }
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Timber.w(e, "ThemeManager: $name failed")
            // A failure before the listing completes still releases waiters.
            if (!listed) _themesListed.value = true
            Result.failure(e)
        }
    }
}

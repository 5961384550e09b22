/*
 * Reads the stored optimize state for an app's container, returning null when the container is
 * missing or reading fails.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.ContainerUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

suspend fun readOptimizeState(context: Context, appId: String): OptimizeLocalState? {
    return try {
        if (!ContainerUtils.hasContainer(context, appId)) return null
        val container = ContainerUtils.getContainer(context, appId)
        // The read holds the same OptimizeController.mutex that revertCrashedStep holds while it
        // reads and writes the store, so the two never run at the same time.
        OptimizeController.mutex.withLock {
            OptimizeStore(container.rootDir).read()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Reading optimize state failed")
        null
    }
}

/*
 * Runs a suspending block and logs any exception under the given label, but rethrows cancellation.
 */
package app.jalmetra.optimize

import java.util.concurrent.CancellationException
import timber.log.Timber

suspend fun trackJob(what: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Optimize: $what failed")
    }
}

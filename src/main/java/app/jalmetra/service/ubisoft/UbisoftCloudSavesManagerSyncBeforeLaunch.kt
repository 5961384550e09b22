/*
 * Pulls cloud saves before a launch under the app's mutex. It first drops the old session and
 * bumps the pull generation that syncAfterExit checks. Errors other than cancellation are logged
 * and returned as PullResult.Failed rather than thrown.
 */
package app.jalmetra.service.ubisoft

import android.content.Context

import com.caltania.container.Container

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

import timber.log.Timber

internal suspend fun UbisoftCloudSavesManager.syncBeforeLaunch(
    steamAppId: Int,
    context: Context,
    container: Container,
    preference: UbisoftCloudPreference,
    uplayId: Long?,
): UbisoftCloudSavesManager.PullResult {
    val mutex = mutexFor(steamAppId)
    return mutex.withLock {
        // Drop any session left from an earlier launch and start a new generation.
        sessions.remove(steamAppId)
        // The first launch of an app gets generation 1 and each later one adds 1, so a push from
        // an older session sees a mismatch and is skipped.
        val generation = pulls.compute(steamAppId) { _, existing -> (existing ?: 0L) + 1L } ?: 0L
        try {
            pull(context, container, steamAppId, preference, generation, uplayId)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Timber.tag("UbisoftCloud").w("Cloud save pull failed for %d: %s", steamAppId, describe(throwable))
            UbisoftCloudSavesManager.PullResult.Failed(describe(throwable))
        }
    }
}

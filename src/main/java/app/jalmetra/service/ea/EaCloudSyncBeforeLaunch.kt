package app.jalmetra.service.ea

import android.content.Context
import app.jalmetra.service.ea.EaCloudSavesManager.PullResult
import app.jalmetra.service.ea.EaCloudSavesManager.Remembered
import com.caltania.container.Container
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Pre-launch sync under the per-app mutex: recovers the journal, resolves the effective
 * preference and pulls.
 */
internal suspend fun EaCloudSavesManager.syncBeforeLaunch(
    steamAppId: Int,
    container: Container,
    preference: EaCloudPreference,
    context: Context,
    gameDir: File,
    offerContentId: String,
): PullResult = mutexFor(steamAppId).withLock {
    // A fresh session begins: any previous run's push state is stale either way.
    sessions.remove(steamAppId)
    try {
        // recover the set BEFORE deciding anything; a false recover ends the flow with no pull
        if (!recoverJournal(container)) return@withLock PullResult.Failed("journal_rollback")
        // remember a fresh choice for a later launch without one
        if (preference != EaCloudPreference.NONE) {
            // A new choice replaces any older one and restarts its ten-minute window.
            remembered[steamAppId] = Remembered(preference, now())
        }
        // no choice given: use the remembered one while it is less than ten minutes old
        var effective = preference
        if (effective == EaCloudPreference.NONE) {
            val rec = remembered[steamAppId]
            // The cutoff is 600_000 ms. A choice stored 599_999 ms ago still applies; one stored
            // exactly 600_000 ms ago falls back to NONE.
            effective = rec?.takeIf { now() - it.at < 600_000L }?.preference ?: EaCloudPreference.NONE
        }
        val result = pull(context, container, steamAppId, gameDir, effective, offerContentId)
        // a completed REMOTE pull consumes the remembered choice; other results keep it
        if (result is PullResult.Synced && effective == EaCloudPreference.REMOTE) {
            remembered.remove(steamAppId)
        }
        result
    } catch (ce: CancellationException) {
        // Cancellation must propagate, so it is rethrown rather than turned into Failed.
        throw ce
    } catch (t: Throwable) {
        Timber.tag("EA").w("Cloud save pull failed for $steamAppId: ${describe(t)}")
        // Any other pull error becomes Failed and is never thrown to the caller.
        PullResult.Failed(describe(t))
    }
}

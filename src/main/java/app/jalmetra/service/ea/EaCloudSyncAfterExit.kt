package app.jalmetra.service.ea

import android.content.Context
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/** Exit path: same per-app mutex. Pushes only from an in-memory session; a session-less exit
 *  never uploads. Returns the push result, or false when nothing was pushed or the push failed. */
internal suspend fun EaCloudSavesManager.syncAfterExit(
    steamAppId: Int,
    container: Container,
    context: Context,
): Boolean = mutexFor(steamAppId).withLock {
    // Exiting drops the remembered choice, so the next launch starts without one.
    remembered.remove(steamAppId)
    val session = sessions.remove(steamAppId)
    // Recovery runs before the session check, so an exit without a session still recovers the
    // journal.
    if (!recoverJournal(container)) return@withLock false
    if (session == null) return@withLock false // nothing pulled, nothing to publish
    try {
        push(context, container, steamAppId, session)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown; any other push error is logged and becomes false.
        throw ce
    } catch (t: Throwable) {
        Timber.tag("EA").w("Cloud save push failed for $steamAppId: ${describe(t)}")
        false
    }
}

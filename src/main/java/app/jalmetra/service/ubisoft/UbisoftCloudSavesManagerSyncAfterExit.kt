/*
 * Pushes a game's local saves to the cloud after it exits, holding the same per-app mutex that the
 * pre-launch pull takes. It consumes the session that the pull left behind. It uploads only when
 * uploads are on, no later pull has changed the generation, save files exist and the current
 * credentials belong to the session's user. The transport is opened for one push and closed by
 * use. Failures other than cancellation are logged and give false.
 */
package app.jalmetra.service.ubisoft

import android.content.Context

import com.caltania.container.Container

import java.util.concurrent.CancellationException

import kotlin.io.use

import kotlinx.coroutines.sync.withLock

import timber.log.Timber

internal suspend fun UbisoftCloudSavesManager.syncAfterExit(
    steamAppId: Int,
    container: Container,
    context: Context,
): Boolean {
    val mutex = mutexFor(steamAppId)
    return mutex.withLock {
        var saveWasUpdated = false
        remembered.remove(steamAppId)
        // The session is removed before any check, so a second exit call for the same launch finds
        // nothing and returns false.
        val session = sessions.remove(steamAppId) ?: return@withLock false
        if (!uploadsEnabled) {
            if (!uploadsOffLogged) {
                // Log the reason only once.
                uploadsOffLogged = true
                Timber.tag("UbisoftCloud").i("Cloud save uploads are off; saves are only downloaded")
            }
            return@withLock false
        }
        // Only push when no newer launch has pulled since this session started.
        if (pulls[steamAppId] != session.generation) {
            Timber.tag("UbisoftCloud").w("Cloud save push skipped for %d: a newer launch replaced this sync", steamAppId)
            return@withLock false
        }
        try {
            val target = target(container, session.userId, session.uplayId, steamAppId)
            // Nothing to upload when the save folder has no files.
            if (!hasSaveFiles(target.saveDir)) {
                Timber.tag("UbisoftCloud").i("Cloud save push for %d: no save files, nothing to upload", steamAppId)
                // An empty save folder counts as success and returns true without fetching
                // credentials or opening a transport.
                return@withLock true
            }
            val credentials = credentials(context, steamAppId, "push") ?: return@withLock false
            // The credentials must belong to the account the session started with.
            if (credentials.userId != session.userId) {
                Timber.tag("UbisoftCloud").w("Cloud save push skipped for %d: Ubisoft account changed since launch", steamAppId)
                return@withLock false
            }
            saveWasUpdated = transportFactory(context, credentials).use { transport ->
                pushCore(transport, target, env(context, steamAppId))
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates, and any other
            // error leaves saveWasUpdated false.
            if (throwable is CancellationException) throw throwable
            Timber.tag("UbisoftCloud").w("Cloud save push failed for %d: %s", steamAppId, describe(throwable))
        }
        return@withLock saveWasUpdated
    }
}

package app.jalmetra.service.ubisoft

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.jalmetra.service.SteamService
import app.jalmetra.ui.screen.auth.UbisoftOAuthActivity
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

/**
 * Bridge from any launch surface to the Ubisoft sign-in UI and back.
 *
 * [UbisoftOAuthActivity] is a separate Activity, so it can't share a ViewModel
 * with the screen where launches originate. This singleton is that
 * shared channel: a caller suspends in [ensureSignedIn], the activity
 * [deliver]s the captured identity, and the suspended call then completes
 * the sign-in with it.
 */
object UbisoftLoginGate {

    /**
     * Written by the suspending caller and read from the activity's delivery.
     */
    @Volatile
    private var pending: CompletableDeferred<UbisoftWebLogin?>? = null

    /** Keep-alive value from before the first of any overlapping sign-in requests. */
    @Volatile
    private var keepAliveBefore = false

    /**
     * Ensure a fresh Ubisoft session exists, launching [UbisoftOAuthActivity]
     * when it needs a (re-)login. Resolves to success once signed in,
     * or failure if the user cancels or the captured identity is rejected.
     */
    suspend fun ensureSignedIn(context: Context): Result<Unit> {
        when (val freshness = UbisoftAuthManager.ensureFresh(context)) {
            is UbisoftAuthManager.Freshness.Ready -> return Result.success(Unit)
            is UbisoftAuthManager.Freshness.Unavailable ->
                return Result.failure(IllegalStateException(freshness.reason))
            UbisoftAuthManager.Freshness.NeedsSignIn -> Unit
        }

        // Register this request as the current one, ending any earlier request as canceled; keep
        // the service alive while the sign-in activity is in front.
        val deferred = CompletableDeferred<UbisoftWebLogin?>()
        val previous = pending
        pending = deferred
        if (previous == null) keepAliveBefore = SteamService.keepAlive
        previous?.complete(null)
        SteamService.keepAlive = true
        context.startActivity(
            Intent(context, UbisoftOAuthActivity::class.java).apply {
                // Starting an activity from a non-Activity context requires a new task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        val login = try {
            deferred.await()
        } finally {
            // A newer ensureSignedIn call may have replaced pending while this one waited, so only
            // clear it if it still holds this call's deferred.
            if (pending === deferred) {
                pending = null
                // Restore the earlier value rather than false, so a keep-alive set elsewhere isn't
                // turned off by this sign-in.
                SteamService.keepAlive = keepAliveBefore
            }
        } ?: return Result.failure(IllegalStateException("Ubisoft sign-in canceled"))

        return UbisoftAuthManager.signIn(context, login).also {
            if (it.isSuccess) Timber.i("Ubisoft signed in")
        }.map { }
    }

    /** Called by [UbisoftOAuthActivity] with the captured identity, or null on cancel. */
    fun deliver(login: UbisoftWebLogin?) {
        // Only the latest registered request is completed; with none pending this is a no-op, and
        // repeat deliveries after the first are ignored.
        pending?.complete(login)
    }
}

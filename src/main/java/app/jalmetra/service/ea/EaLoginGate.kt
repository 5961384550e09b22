package app.jalmetra.service.ea

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.jalmetra.ui.screen.auth.EaOAuthActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Bridges [EaOAuthActivity] (which delivers an authorization code) to a suspend call.
 * [ensureSignedIn] is a no-op when already signed in and otherwise opens the EA sign-in screen.
 */
object EaLoginGate {

    /**
     * Volatile so the coroutine and the activity share one view of the request.
     */
    @Volatile
    private var pending: CompletableDeferred<String?>? = null

    /** One code exchange at a time; a caller that joined a sign-in finds it signed in. */
    private val exchange = Mutex()

    /** Opens EA login if needed and signs in with the code it returns. */
    suspend fun ensureSignedIn(context: Context): Result<Unit> {
        if (EaAuthManager.isLoggedIn(context)) return Result.success(Unit)

        var start = false
        val signal = synchronized(this) {
            pending?.takeIf { it.isActive }
                ?: CompletableDeferred<String?>().also { pending = it; start = true }
        }
        val intent = Intent(context, EaOAuthActivity::class.java).apply {
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // makes Android throw.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (start) context.startActivity(intent)

        val code = signal.await()
        synchronized(this) { if (pending === signal) pending = null }
        // Null and empty codes both count as a cancelled sign-in.
        if (code.isNullOrEmpty()) {
            return Result.failure(IllegalStateException("EA sign-in cancelled"))
        }
        return exchange.withLock {
            if (EaAuthManager.isLoggedIn(context)) return Result.success(Unit)
            val result = EaAuthManager.authenticateWithCode(context, code)
            result.map { Timber.i("EA signed in as ${it.displayName}") }
        }
    }

    /** Completes the pending sign-in request with the code (or null on cancel). */
    fun deliver(code: String?) {
        // Only the first delivery counts, and one arriving with no pending request is dropped.
        pending?.complete(code)
    }
}

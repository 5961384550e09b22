package app.jalmetra.service.ea

import android.app.Activity
import android.content.Context
import android.content.Intent

import app.jalmetra.ui.screen.auth.EaSteamLinkActivity

import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges [EaSteamLinkActivity], where the user links the EA account to Steam on EA's account
 * page, to a suspend call: [link] opens the page and returns once the user is done with it.
 */
object EaSteamLinkGate {
    /** The address of EA's account site; a run points it elsewhere with this system property. */
    const val URL_PROPERTY = "jalmetra.ea.account.url"

    @Volatile
    private var pending: CompletableDeferred<Boolean>? = null

    /** EA's page of the account's connections. */
    val connectionsUrl: String
        get() = System.getProperty(URL_PROPERTY, "https://myaccount.ea.com").trimEnd('/') + "/cp-ui/connections/index"

    /** Opens the link page and waits for it to close; true when the user went through it. */
    suspend fun link(context: Context): Boolean {
        val signal = CompletableDeferred<Boolean>()
        pending = signal
        context.startActivity(
            Intent(context, EaSteamLinkActivity::class.java).apply {
                // A context that is no activity can only start one in a new task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        return try {
            signal.await()
        } finally {
            if (pending === signal) pending = null
        }
    }

    /** Ends the waiting [link] with [done]; without one waiting it does nothing. */
    fun deliver(done: Boolean) {
        pending?.complete(done)
    }
}

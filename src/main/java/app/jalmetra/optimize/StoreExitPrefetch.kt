package app.jalmetra.optimize

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import timber.log.Timber

/**
 * After the game exits, waits up to 20 s for the next-rung answer to [body] and stores it as
 * a prefetch; without an answer in time nothing is stored and the next launch asks again.
 */
internal suspend fun storeExitPrefetch(
    appId: String,
    store: OptimizeStore,
    profile: OptimizeProfile,
    key: PrefetchKey,
    kept: List<String>,
    cardAction: String?,
    prefer: Boolean,
    body: JSONObject,
) {
    // awaitNextRung never returns null, so null here only means the 20 s ran out.
    val result = withTimeoutOrNull(20000L) { awaitNextRung(body) }
        ?: run {
            Timber.tag("Optimize")
                .i("No next-rung answer within 20 s of exit; the next launch asks again")
            return
        }
    OptimizeController.storePrefetch(appId, store, result, profile, key, kept, cardAction, prefer, "exit")
}

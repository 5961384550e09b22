package app.jalmetra.optimize

import kotlinx.coroutines.Deferred

/** Waits for a late next-rung answer from [call] and stores it as a prefetch. */
internal suspend fun keepLateAnswer(
    appId: String,
    store: OptimizeStore,
    call: Deferred<NextRungResult>,
    profile: OptimizeProfile,
    key: PrefetchKey,
    kept: List<String>,
    cardAction: String?,
    prefer: Boolean,
) {
    // If the call failed or was cancelled, await rethrows and nothing is stored.
    val result = call.await()
    OptimizeController.storePrefetch(appId, store, result, profile, key, kept, cardAction, prefer, "late answer")
}

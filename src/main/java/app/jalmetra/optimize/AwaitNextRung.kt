package app.jalmetra.optimize

import org.json.JSONObject

/** Awaits the server's next-rung answer for [body], asking with a 20000 ms limit. */
internal suspend fun awaitNextRung(body: JSONObject): NextRungResult =
    OptimizeApi.nextRung(body, 20000L).await()

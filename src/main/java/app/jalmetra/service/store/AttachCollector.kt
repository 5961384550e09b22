/*
 * Mirrors each emitted game list into StoreGames by first replacing the appId lookup map, then
 * publishing the list itself.
 */
package app.jalmetra.service.store

import app.jalmetra.data.StoreGame
import kotlinx.coroutines.flow.FlowCollector

internal object AttachCollector : FlowCollector<List<StoreGame>> {
    override suspend fun emit(list: List<StoreGame>) {
        // When two games share an appId, the later one wins, and the map keeps the list's order.
        StoreGames.byAppId =
            list.associateBy { it.appId }.let { LinkedHashMap<Int, StoreGame>(it.size.coerceAtLeast(16)).apply { putAll(it) } }
        StoreGames._all.value = list
    }
}

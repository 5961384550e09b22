/*
 * Resolves each selected depot as its own async child inside coroutineScope. The call returns only
 * after every resolution finishes, and an exception in one child cancels the others and is
 * rethrown here.
 */
package app.jalmetra.service.download

import app.jalmetra.data.DepotInfo

import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Resolve every selected depot concurrently, in depot id order.
internal suspend fun resolveAllDepots(
    selectedDepots: Map<Int, DepotInfo>,
    apps: SteamApps,
    content: SteamContent,
    appId: Int,
    branch: String?,
    branchPassword: String?,
    mode: SteamDownloadMode,
    installedGids: Map<Int, ULong>,
    scope: CoroutineScope,
): List<DepotPrep?> = coroutineScope {
    // Sorting first makes the returned list ascending by depot id, because awaitAll keeps the
    // order of the deferred list. A null entry therefore matches the depot at that position.
    selectedDepots.toSortedMap()
        .map { (depotId, depotInfo) ->
            async {
                // The caller's scope is forwarded to the resolver unchanged and is separate from
                // the coroutineScope that owns these async children.
                GameDownloadService.resolveDepotForDownload(
                    apps,
                    content,
                    appId,
                    depotId,
                    depotInfo,
                    branch,
                    branchPassword,
                    mode,
                    installedGids,
                    scope,
                )
            }
        }
        .awaitAll()
}

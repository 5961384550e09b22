package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.data.DownloadInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

// Stages the pools for [game] once; if staging for the game is already
// running, waits for that job instead of starting another.
internal suspend fun CoroutineScope.stageOnce(
    game: String,
    appContext: Context,
    downloadInfo: DownloadInfo,
    containerId: String,
    generation: Int,
) {
    // Lazy, so a duplicate is cancelled before stagePools ever runs.
    val incoming = async(start = CoroutineStart.LAZY) {
        FossilizeManager.stagePools(appContext, downloadInfo, containerId, game, generation)
    }
    FossilizeManager.stagingJobs.putIfAbsent(game, incoming)?.let {
        incoming.cancel()
        it.join()
        return
    }
    try {
        incoming.await()
    } finally {
        // Removes only this job's entry, so a later job for the game stays.
        FossilizeManager.stagingJobs.remove(game, incoming)
    }
}

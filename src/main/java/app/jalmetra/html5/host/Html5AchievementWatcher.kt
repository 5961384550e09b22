package app.jalmetra.html5.host

import android.content.Context

import app.jalmetra.R
import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.ui.util.SnackbarManager

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

private var watcher: Job? = null

/**
 * Watches the game's save folder (the first of the seed's folders) for achievements it unlocks
 * while it runs and tells the person of each one. One game is watched at a time; without a seed
 * there is no folder to watch.
 */
internal fun startAchievementWatcherForHtml5(
    context: Context,
    appId: Int,
    container: WebViewContainer,
    result: Html5AchievementSeed.SeedResult?,
) {
    stopAchievementWatcherForHtml5()
    val file = result?.gseDirs?.firstOrNull()?.let { File(it, "achievements.json") } ?: return
    val appContext = context.applicationContext
    Timber.tag("WebViewScreen").i("watching achievements of %d (%s)", appId, container.engineProfile)
    watcher = Html5Runtime.scope.launch {
        var known = result.achievementsCache.filterValues { it }.keys
        var stamp = file.lastModified()
        while (true) {
            delay(2_000)
            if (file.lastModified() == stamp) continue
            stamp = file.lastModified()
            val earned = runCatching { Html5AchievementSeed.parseAchievementsJson(file).first.filterValues { it }.keys }.getOrNull() ?: continue
            (earned - known).forEach { SnackbarManager.show(appContext.getString(R.string.html5_achievement_unlocked, it)) }
            known = known + earned
        }
    }
}

internal fun stopAchievementWatcherForHtml5() {
    watcher?.cancel()
    watcher = null
}

/*
 * Builds an achievement and stats seed for the game, trying the live container first and the
 * on-disk state second, copies any result into the Steamworks bridge's caches, then starts the
 * achievement watcher with that result, even when it is null.
 */
package app.jalmetra.html5.host

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.html5.shim.SteamworksJsBridge
import app.jalmetra.runtime.WebViewContainer

import timber.log.Timber

/**
 * Seeds the bridge's achievement and stats caches, falling back to the on-disk
 * state when seeding fails, then starts the achievement watcher.
 */
internal suspend fun seedAchievements(
    context: Context,
    gameIdInt: Int,
    containerState: MutableState<WebViewContainer>,
    steamworksBridge: SteamworksJsBridge,
) {
    // Any exception is logged and becomes null, so the disk fallback runs instead of the launch
    // failing.
    var seed = runCatching {
        Html5AchievementSeed.seed(context, gameIdInt, containerState.value)
    }.onFailure { e ->
        Timber.tag("WebViewScreen").w(e, "achievement seed failed; falling back to on-disk state")
    }.getOrNull()
    if (seed == null) {
        seed = runCatching { Html5AchievementSeed.fromDisk(context, gameIdInt) }
            .onFailure { e ->
                Timber.tag("WebViewScreen").w(e, "fromDisk fallback also failed; bridge cache stays empty")
            }.getOrNull()
    }
    // If both attempts failed, the bridge is never seeded and its caches stay empty.
    seed?.let { s ->
        steamworksBridge.seedFromSchema(
            achievements = s.achievementsCache,
            earnedTimes = s.earnedTimes,
            stats = s.statsCache,
            statTypes = s.statTypes,
        )
    }
    startAchievementWatcherForHtml5(
        context = context,
        appId = gameIdInt,
        container = containerState.value,
        result = seed,
    )
}

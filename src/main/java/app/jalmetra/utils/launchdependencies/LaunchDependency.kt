package app.jalmetra.utils.launchdependencies

import android.content.Context

import app.jalmetra.data.GameSource

import com.caltania.container.Container

/**
 * Something a game needs in place before it starts (a runtime to download, files to restore):
 * the launch installs each one that applies to the game [gameId] of its store and is not yet
 * satisfied, showing its loading message.
 */
interface LaunchDependency {
    fun appliesTo(container: Container, gameSource: GameSource, gameId: Int): Boolean

    fun isSatisfied(context: Context, container: Container, gameSource: GameSource, gameId: Int): Boolean

    fun getLoadingMessage(context: Context, container: Container, gameSource: GameSource, gameId: Int): String

    suspend fun install(context: Context, container: Container, callbacks: LaunchDependencyCallbacks, source: GameSource, gameId: Int)
}

/** What an install tells the launch: its progress in 0..1. */
class LaunchDependencyCallbacks(val setLoadingProgress: (Float) -> Unit)

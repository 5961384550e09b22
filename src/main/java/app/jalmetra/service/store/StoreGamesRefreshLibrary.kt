/*
 * Refreshes one store's library by resolving the adapter for the source, making sure its helper is
 * ready, fetching the games and replacing that source's stored rows. It yields the game count.
 */
package app.jalmetra.service.store

import android.content.Context

import app.jalmetra.data.GameSource

import java.util.concurrent.CancellationException

import timber.log.Timber

suspend fun refreshLibrary(
    source: GameSource,
    context: Context,
): Result<Int> {
    val adapter =
        StoreAdapters.of(source)
            ?: return Result.failure(IllegalArgumentException("No store for $source"))
    // A helper failure is returned as is, before any fetch.
    StoreGames.ensureHelper(context, adapter).onFailure { return Result.failure(it) }

    return runCatching {
            val games = adapter.fetchLibrary(context)
            StoreGames.dao().replaceLibrary(source.name, games)
            Timber.tag("StoreGames").i("${adapter.displayName} library: ${games.size} game(s)")
            games.size
        }
        .onFailure {
            // Rethrows cancellation so it propagates instead of becoming a failed Result.
            if (it is CancellationException) throw it
            Timber.tag("StoreGames").e(it, "${adapter.displayName} library refresh failed")
        }
}

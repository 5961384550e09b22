package app.jalmetra.optimize

import android.content.Context

import com.caltania.container.Container

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Flushes the optimize store for [appId] in a new coroutine. It uses the
 * application context so the flush does not hold on to the caller's context.
 * It also passes the container's graphics driver config.
 */
fun CoroutineScope.flushAfterExit(
    context: Context,
    appId: String,
    store: OptimizeStore,
    container: Container,
) {
    // Returns at once with no Job to await; cancelling this scope cancels the flush.
    val appContext = context.applicationContext
    launch {
        // The driver config is read when the coroutine runs, not at call time.
        OptimizeController.flush(
            appContext,
            appId,
            store,
            container.graphicsDriverConfig,
        )
    }
}

package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container

/** Flushes the app's optimize store using the container's graphics driver config. */
suspend fun flushBeforeLaunch(
    context: Context,
    appId: String,
    store: OptimizeStore,
    container: Container,
) = OptimizeController.flush(
    context.applicationContext,
    appId,
    store,
    container.graphicsDriverConfig,
)

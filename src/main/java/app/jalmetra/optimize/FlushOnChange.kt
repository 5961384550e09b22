package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container

/** Flushes the app's optimize store after a change, using the container's
 *  graphics driver config. */
suspend fun flushOnChange(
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

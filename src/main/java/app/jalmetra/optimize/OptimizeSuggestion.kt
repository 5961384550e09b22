/*
 * Builds an optimization suggestion for an app's container, or returns null when there is no
 * container, no usable baseline run, or any step throws. A suggestion always pairs
 * OptimizeCards.SUGGESTED_PROFILE with a target that OptimizeTarget.hot derives from the baseline,
 * the display refresh rate and the user's frame-rate limit.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.ContainerUtils
import timber.log.Timber

suspend fun optimizeSuggestion(context: Context, appId: String): OptimizeController.Suggestion? {
    return try {
        if (!ContainerUtils.hasContainer(context, appId)) return null
        val container = ContainerUtils.getContainer(context, appId)
        // The baseline counts only if confident is exactly true (null fails) and its class is
        // listed in OptimizeCards.CLASSES; otherwise the function returns null.
        val baseline = OptimizeController.baselineRun(container)
            ?.takeIf { it.confident == true && it.cls in OptimizeCards.CLASSES }
            ?: return null
        val cap = OptimizeController.userFpsLimit(
            container,
            OptimizeStore(container.rootDir).read().active,
        )
        OptimizeController.Suggestion(
            OptimizeCards.SUGGESTED_PROFILE,
            OptimizeTarget.hot(baseline, OptimizeController.refreshHz(context), cap),
        )
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Reading the optimize suggestion failed")
        null
    }
}

/*
 * Holds four composable lambda instances that are created once, when this object is first used,
 * and then shared by every caller, so none is rebuilt on recomposition.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Internal composable lambdas. */
object `ComposableSingletons$RecommendationDisclosureKt` {
    /**
     * The Function3 type means this lambda takes one argument as well as the Composer and the Int
     * change flags. The key gives its group a fixed identity, and tracked = false keeps it out of
     * the runtime's lambda tracking.
     */
    internal val `lambda$1619055246`: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(
            key = 1619055246,
            tracked = false,
            block = `ComposableSingletons$RecommendationDisclosureKt$lambda$1619055246$1`.INSTANCE,
        )
    internal val `lambda$250594636`: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(
            key = 250594636,
            tracked = false,
            block = `ComposableSingletons$RecommendationDisclosureKt$lambda$250594636$1`.INSTANCE,
        )

    /**
     * The Function2 type means this lambda takes no argument of its own, only the Composer and the
     * change flags.
     */
    internal val `lambda$_1203837017`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            key = -1203837017,
            tracked = false,
            block = `ComposableSingletons$RecommendationDisclosureKt$1`.INSTANCE,
        )

    internal val `lambda$_1888067322`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            key = -1888067322,
            tracked = false,
            block = `ComposableSingletons$RecommendationDisclosureKt$2`.INSTANCE,
        )
}

/*
 * Passes the chosen profile to OptimizeController.switchTo, mapping OFF to a null profile, with
 * null as the final argument.
 */
package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container

suspend fun switchToProfile(
    context: Context, appId: String, profile: OptimizeProfile,
    container: Container, store: OptimizeStore, state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> =
    OptimizeController.switchTo(
        context,
        appId,
        container,
        store,
        state,
        profile.takeIf { it != OptimizeProfile.OFF },
        null,
    )

/*
 * Packages one store theme install as a no-argument function, so it can be passed wherever a () ->
 * Unit callback is expected.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context

import app.jalmetra.theme.StoreTheme

import kotlinx.coroutines.CoroutineScope

internal class InstallThemeAction(
    private val item: StoreTheme,
    private val store: SoundStoreState,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val ctx: Context,
) : Function0<Unit> {

    override fun invoke() {
        // Each call forwards the same captured values to installFromStore.
        installFromStore(store, scope, onMessage, ctx, item)
    }
}

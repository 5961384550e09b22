/*
 * Creates a custom theme on the IO dispatcher. On success it switches to the installed tab,
 * expands the new theme's row and asks the list to scroll to its id. On failure it shows the
 * failure text in a snackbar.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createCustomTheme(
    name: String,
    expanded: SnapshotStateList<String>,
    tab: MutableState<ThemeTab>,
    scrollTo: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
) {
    withContext(Dispatchers.IO) { ThemeManager.createCustom(name) }.also { result ->
        if (result.isSuccess) {
            result.getOrThrow().also { created ->
                tab.value = ThemeTab.INSTALLED
                // The check keeps duplicate ids out of the expanded list when a row is already
                // open.
                if (!expanded.contains(created.id)) {
                    expanded.add(created.id)
                }
                scrollTo.value = created.id
            }
        }
        result.exceptionOrNull()
            ?.let { failureText(ctx, it) }
            ?.also { snackbarHostState.showSnackbar(it) }
    }
}

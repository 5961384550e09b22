package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports the picked font for [target] off the main thread, surfacing failures as a snackbar. */
suspend fun applyFont(
    target: Pair<String, String>,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
) {
    // The snackbar is shown after withContext returns, so it runs on the caller's context, not IO,
    // and suspends until dismissed.
    withContext(Dispatchers.IO) { applyFont(target, uri) }.onFailure {
        snackbarHostState.showSnackbar(failureText(ctx, it))
    }
}

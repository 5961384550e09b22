package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import app.jalmetra.R
import app.jalmetra.theme.ThemeManager

/** A snackbar line: success, or the failure's guidance. */
suspend fun exportStarterTheme(uri: Uri, context: Context): String? =
    ThemeManager.exportStarterTheme(uri).fold(
        onSuccess = { context.getString(R.string.themes_starter_saved) },
        onFailure = { failureText(context, it) },
    )

/*
 * Imports and enables a theme folder from a Uri through ThemeManager.op, then turns the outcome
 * into display text with installedText.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.importAndEnableFolder
import app.jalmetra.theme.op

internal suspend fun importFolder(uri: Uri, context: Context) = installedText(
    context,
    ThemeManager.op("importFolder") { ThemeManager.importAndEnableFolder(uri) },
)

/*
 * Imports and enables a theme zip from uri through ThemeManager.op, labelled importZip, and hands
 * the result to installedText.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.importAndEnableZip
import app.jalmetra.theme.op

internal suspend fun importThemeZip(context: Context, uri: Uri) =
    installedText(context, ThemeManager.op("importZip") { ThemeManager.importAndEnableZip(uri) })

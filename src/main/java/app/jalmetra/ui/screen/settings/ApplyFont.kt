package app.jalmetra.ui.screen.settings

import android.net.Uri
import app.jalmetra.theme.ThemeManager

/**
 * The pair's first and second values are passed in that order to setFont.
 */
internal suspend fun applyFont(target: Pair<String, String>, uri: Uri) = ThemeManager.setFont(target.first, target.second, uri)

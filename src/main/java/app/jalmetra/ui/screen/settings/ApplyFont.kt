package app.jalmetra.ui.screen.settings

import android.net.Uri
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.setFont
import app.jalmetra.theme.op

/**
 * The pair is the theme's id and the font option's key; the font is checked and stored by the
 * split-out setFont, and a failure comes back in the Result.
 */
internal suspend fun applyFont(target: Pair<String, String>, uri: Uri) = ThemeManager.op("setFont") { ThemeManager.setFont(target.first, uri, target.second) }

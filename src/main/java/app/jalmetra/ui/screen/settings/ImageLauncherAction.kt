package app.jalmetra.ui.screen.settings

import android.net.Uri
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.setImage
import app.jalmetra.theme.op

/** Sets the picked image for [target] via ThemeManager. */
suspend fun applyImage(target: Pair<String, String>, uri: Uri) {
    // No dispatcher switch or failure handling here, unlike applyFont; setImage runs on the
    // caller's context.
    ThemeManager.op("setImage") { ThemeManager.setImage(target.first, uri, target.second) }
}

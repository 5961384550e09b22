package app.jalmetra.ui.screen.support

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The debug runs whose reports reached support, one a game: the header of the last one, so that
 * a later run of the game is told apart from the one already reported.
 */
object SupportAppliedRun {
    private fun file(context: Context, appId: String) =
        File(context.filesDir, "support/reported/${appId.replace(Regex("[^A-Za-z0-9_.-]"), "_")}.json")

    fun recordReportedRun(context: Context, appId: String, header: JSONObject) {
        file(context, appId).apply { parentFile?.mkdirs() }.writeText(header.toString())
    }

    /** The header of the game's last reported run; null when none was reported. */
    fun reportedRun(context: Context, appId: String): JSONObject? =
        runCatching { JSONObject(file(context, appId).readText()) }.getOrNull()
}

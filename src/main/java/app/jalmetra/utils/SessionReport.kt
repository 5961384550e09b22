package app.jalmetra.utils

import android.content.Context

import com.caltania.container.ContainerManager

import java.io.File

/**
 * The records of a game's play sessions: one JSON file per run under its container's
 * `.jalmetra/runs`, named by the run's start time.
 */
object SessionReport {
    /** Whether a run of this game has been recorded; false when it has no container. */
    fun hasRun(context: Context, appId: String): Boolean {
        val container = ContainerManager(context).getContainerById(appId) ?: return false
        val runs = File(container.rootDir, ".jalmetra/runs")
            .listFiles { f -> f.isFile && f.name.endsWith(".json") }
        return !runs.isNullOrEmpty()
    }
}

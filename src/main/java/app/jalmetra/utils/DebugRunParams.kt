package app.jalmetra.utils

import java.util.concurrent.ConcurrentHashMap

/** How the next debug run of a game is to run: the graphics driver types it tries ("cpu" ...). */
data class DebugRunParams(val driverTypes: Set<String> = emptySet())

/** The parameters of the next debug run of each game, until its launch takes them. */
object DebugRunParamsHolder {
    private val params = ConcurrentHashMap<String, DebugRunParams>()

    fun set(appId: String, value: DebugRunParams) {
        params[appId] = value
    }

    /** The parameters set for [appId]'s next debug run, which this takes; null when none are set. */
    fun take(appId: String): DebugRunParams? = params.remove(appId)
}

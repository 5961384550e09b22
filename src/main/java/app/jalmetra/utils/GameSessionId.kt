package app.jalmetra.utils

import java.util.UUID

/**
 * The id of the game session running now, so events sent during one session can be joined.
 */
object GameSessionId {
    @Volatile
    private var current: String? = null

    /** Starts a session with a new random id and returns it. */
    fun bind(): String = UUID.randomUUID().toString().also { current = it }

    /** The running session's id; null between sessions. */
    fun active(): String? = current

    fun end() {
        current = null
    }
}

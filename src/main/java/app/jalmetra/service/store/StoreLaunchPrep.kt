package app.jalmetra.service.store

/**
 * Outcome of preparing a store game for launch.
 */
sealed interface StoreLaunchPrep {
    /** Nothing stands in the way of the launch. */
    data object Ready : StoreLaunchPrep

    /**
     * The local and the remote save disagree; the caller asks the user which
     * save wins. Both times are in milliseconds.
     */
    data class SaveConflict(val localMillis: Long, val remoteMillis: Long?) : StoreLaunchPrep

    /** The launch can't go ahead; [message] holds the reason. */
    data class Failed(val message: String) : StoreLaunchPrep
}

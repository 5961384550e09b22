package app.jalmetra.service.rockstar

/**
 * Persisted state captured from a Rockstar Games Launcher login.
 */
data class RockstarCredentials(
    /** Authentication token for the launcher. */
    val scAuthToken: String,
    /** Time when this token was obtained. */
    val obtainedAt: Long,
    /** Rockstar display name. */
    val nickname: String,
    /** Rockstar account ID. */
    val rockstarId: String,
    /** GUID of this login session. */
    val loginGuid: String,
    /** Token identifying this machine as remembered. */
    val rememberedMachineToken: String,
    /** Launcher ticket. */
    val launcherTicket: String,
)

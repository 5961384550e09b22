package app.jalmetra.data

/**
 * A Steam EULA a game asks the user to accept. [acceptanceKey] names the EULA and its version,
 * so a new version asks again; the accepted keys are kept in [app.jalmetra.PrefManager.ACCEPTED_STEAM_EULAS].
 */
data class EulaInfo(val acceptanceKey: String)

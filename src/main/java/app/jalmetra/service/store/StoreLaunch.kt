package app.jalmetra.service.store

/** How a store game starts in its container: the [command] line the launcher runs. */
data class StoreLaunch(val command: String)

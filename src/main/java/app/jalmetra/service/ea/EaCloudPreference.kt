package app.jalmetra.service.ea

/** Which save set wins a launch's pull: none chosen, this device's, or the cloud's. */
enum class EaCloudPreference { NONE, LOCAL, REMOTE }

/** What a cloud lock is taken for. */
enum class EaCloudLockMode { READ, WRITE }

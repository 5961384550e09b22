package app.jalmetra.data

/** Terminal import outcomes, stored by name in [ModInstall.status]. */
enum class ModInstallStatus {
    ERROR,
    CANCELED,
}

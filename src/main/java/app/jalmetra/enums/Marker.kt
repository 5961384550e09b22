package app.jalmetra.enums

/**
 * Marker files that record a step's state inside a game's install folder (or a container's prefix):
 * a download in progress or complete, and the one-time install steps that have run.
 */
enum class Marker(val fileName: String) {
    DOWNLOAD_IN_PROGRESS_MARKER(".download_in_progress"),
    DOWNLOAD_COMPLETE_MARKER(".download_complete"),
    STORE_FIRST_RUN_DONE(".store_first_run_done"),
    DOTNET_FRAMEWORK_RUN(".dotnet_framework_run"),
    DOTNET_FRAMEWORK_40_RUN(".dotnet_framework_40_run"),
    KNOWN_INSTALL_SCRIPT_RUN(".known_install_script_run"),
}

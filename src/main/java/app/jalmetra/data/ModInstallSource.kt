package app.jalmetra.data

/**
 * Where a mod came from: Nexus or one of the local/manual sources.
 */
enum class ModInstallSource {
    NEXUS,

    /** Installed from a local archive. */
    LOCAL_ARCHIVE,

    /** Installed from one or more loose local files. */
    LOCAL_FILES,

    /** Installed from a local folder. */
    LOCAL_FOLDER;

    /** True for local/manual installs. */
    fun isLocal(): Boolean = when (this) {
        // No else branch, so a new entry fails to compile until it is classed here.
        NEXUS -> false
        LOCAL_ARCHIVE, LOCAL_FILES, LOCAL_FOLDER -> true
    }

    /**
     * Names match exactly and case-sensitively.
     */
    companion object {
        /** True if [source] names a local source; unknown names give false. */
        fun isLocal(source: String): Boolean =
            entries.firstOrNull { it.name == source }?.isLocal() == true
    }
}

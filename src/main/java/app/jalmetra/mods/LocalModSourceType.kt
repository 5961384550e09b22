/*
 * Links each local source kind to its stored install source. Lookup matches that install source's
 * enum name and returns null when nothing matches.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstallSource

internal enum class LocalModSourceType(val installSource: ModInstallSource) {
    ARCHIVE(ModInstallSource.LOCAL_ARCHIVE),
    FILES(ModInstallSource.LOCAL_FILES),
    FOLDER(ModInstallSource.LOCAL_FOLDER),
    ;

    companion object {
        fun fromInstallSource(source: String): LocalModSourceType? {
            return entries.firstOrNull { it.installSource.name == source }
        }
    }
}

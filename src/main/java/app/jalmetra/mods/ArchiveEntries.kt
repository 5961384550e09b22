/*
 * Lists the archive entries of an install's already extracted folder.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import java.io.File

internal suspend fun archiveEntries(install: ModInstall): List<ModArchiveEntry> =
    ModArchiveExtractor.listExtractedEntries(File(install.extractedPath))

package app.jalmetra.utils

import java.io.File

/**
 * Where a Steam game's folder keeps the manifests of its installed depots: one file per depot,
 * named after the depot and its manifest id.
 */
object DepotManifestFiles {
    private const val DIR = ".DepotManifests"

    fun manifestFile(gameDir: String, depotId: Int, manifestId: Long): File = File(gameDir, "$DIR/${depotId}_$manifestId.manifest")

    /** The (depot, manifest id) pairs kept in [gameDir]. */
    fun installedManifests(gameDir: String): List<Pair<Int, Long>> =
        File(gameDir, DIR).listFiles().orEmpty().mapNotNull { file ->
            val parts = file.name.removeSuffix(".manifest").split('_')
            val depotId = parts.getOrNull(0)?.toIntOrNull()
            val manifestId = parts.getOrNull(1)?.toLongOrNull()
            if (depotId != null && manifestId != null) depotId to manifestId else null
        }
}

package app.jalmetra.service.gog.api

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONArray
import org.json.JSONObject

/** One chunk of a depot file: [compressedMd5] names it on the CDN, [md5] checks it inflated. */
data class DepotChunk(val md5: String, val size: Long, val compressedMd5: String, val compressedSize: Long)

/** A file of a depot: its path in the install folder and its chunks in order; [md5] of the whole file when known. */
data class DepotFile(val path: String, val chunks: List<DepotChunk>, val md5: String?)

/** A depot of a build: whose it is ([productId]), which languages it serves ("*" all) and its manifest's hash. */
data class GOGDepot(val productId: String, val languages: List<String>, val manifest: String, val size: Long, val compressedSize: Long)

/** A generation-2 build manifest: its base product, install folder name and depots. */
data class GOGBuildManifest(val baseProductId: String, val installDirectory: String, val depots: List<GOGDepot>)

/**
 * Reads GOG build manifests (depots, files, chunks) for [GOGApiClient] and the GOG download
 * manager. It holds no state, so one instance serves both.
 */
@Singleton
class GOGManifestParser @Inject constructor() {
    fun parseBuildManifest(json: JSONObject): GOGBuildManifest = GOGBuildManifest(
        baseProductId = json.optString("baseProductId"),
        installDirectory = json.optString("installDirectory"),
        depots = objects(json.optJSONArray("depots")).map { depot ->
            GOGDepot(
                productId = depot.optString("productId"),
                languages = strings(depot.optJSONArray("languages")),
                manifest = depot.optString("manifest"),
                size = depot.optLong("size"),
                compressedSize = depot.optLong("compressedSize"),
            )
        },
    )

    /** The files of a depot manifest; links and folders are left out. */
    fun parseDepotFiles(json: JSONObject): List<DepotFile> =
        objects(json.optJSONObject("depot")?.optJSONArray("items"))
            .filter { it.optString("type") == "DepotFile" }
            .map { item ->
                DepotFile(
                    path = item.optString("path").replace('\\', '/'),
                    chunks = objects(item.optJSONArray("chunks")).map { chunk ->
                        DepotChunk(
                            md5 = chunk.optString("md5"),
                            size = chunk.optLong("size"),
                            compressedMd5 = chunk.optString("compressedMd5"),
                            compressedSize = chunk.optLong("compressedSize"),
                        )
                    },
                    md5 = item.optString("md5").ifEmpty { null },
                )
            }

    /** The depots of [productIds] that serve one of [languageCodes], or every language. */
    fun selectDepots(manifest: GOGBuildManifest, productIds: Set<String>, languageCodes: List<String>): List<GOGDepot> =
        manifest.depots.filter { depot ->
            depot.productId in productIds &&
                (depot.languages.isEmpty() || depot.languages.any { lang -> lang == "*" || languageCodes.any { it.equals(lang, true) } })
        }

    companion object {
        /** Compares install paths as GOG does: slashes either way, case ignored. */
        fun pathKey(path: String): String = path.replace('\\', '/').trimStart('/').lowercase()

        /** GOG's manifests come zlib-compressed; a plain JSON body passes through. */
        fun inflate(bytes: ByteArray): ByteArray {
            if (bytes.isEmpty() || bytes[0] != 0x78.toByte()) return bytes
            val inflater = Inflater()
            return try {
                inflater.setInput(bytes)
                val out = ByteArrayOutputStream(bytes.size * 4)
                val buffer = ByteArray(64 * 1024)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            } finally {
                inflater.end()
            }
        }

        private fun objects(array: JSONArray?): List<JSONObject> =
            (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }

        private fun strings(array: JSONArray?): List<String> =
            (0 until (array?.length() ?: 0)).map { array!!.optString(it) }
    }
}

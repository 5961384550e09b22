package app.jalmetra.shadercache

import app.jalmetra.PrefManager
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.utils.ModDllOverrides
import com.caltania.container.Container
import com.caltania.core.GPUHelper
import com.caltania.core.KeyValueSet
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

data class ShaderCacheKey(val game: String, val dxvk: String?, val vkd3d: String?) {
    /**
     * Pools exist only for layers that are present, with dxvk first and vkd3d second.
     */
    val pools: List<ShaderPool>
        get() = listOfNotNull(dxvk, vkd3d).map { ShaderPool(game, it) }

    /** Rewrites a layer to the observed one, but only if the recorded wrapper signature still
     * matches the given one; otherwise the stored observation is stale. */
    internal fun withObserved(observed: String, signature: String): ShaderCacheKey {
        // An empty or malformed observation, or one whose signature differs, leaves the key
        // unchanged.
        val stored = observed.runCatching { JSONObject(this) }
            .getOrNull()
            ?.takeIf { it.optString("wrapper") == signature }
            ?: return this
        // Only layers the key already has are replaced, and an empty stored value keeps the
        // requested one.
        return copy(
            dxvk = dxvk?.let { stored.optString("dxvk").ifEmpty { it } },
            vkd3d = vkd3d?.let { stored.optString("vkd3d").ifEmpty { it } },
        )
    }

    companion object {
        private val VERSION = Regex("""(\d+)\.(\d+)(?:\.(\d+))?""")
        private val DRIVERS = setOf("vortek", "adreno", "sd-8-elite")
        /**
         * matches() needs the whole id to be 1 to 64 letters, digits, '_' or '-'.
         */
        private val STORE_GAME_ID = Regex("[0-9A-Za-z_-]{1,64}")
        private val STORE_PREFIXES = listOf(
            "STEAM_" to "steam",
            "GOG_" to "gog",
            "EPIC_" to "epic",
            "AMAZON_" to "amazon",
        )

        fun of(container: Container): ShaderCacheKey? =
            gameKey(container)?.let { of(it, container) }

        fun of(game: String, container: Container?): ShaderCacheKey {
            if (container == null) {
                // No container: fall back to the global preferences.
                val prefs = PrefManager
                return of(game, prefs.dxWrapper, prefs.dxWrapperConfig, prefs.graphicsDriver)
            }
            val keyed = of(
                game,
                container.getDXWrapper(),
                container.getDXWrapperConfig(),
                container.graphicsDriver,
            )
            // Prefer the version Wine actually reported loading when the stored wrapper signature
            // still matches the current one; fall back to the requested key otherwise.
            return keyed.withObserved(
                container.getExtra("fossilizeLayers", ""),
                wrapperSignature(container),
            )
        }

        // The Vulkan generation is injected as a lazy instead of read here.
        fun of(
            game: String,
            dxWrapper: String,
            dxWrapperConfig: String,
            graphicsDriver: String,
            oldVulkan: () -> Boolean = { GPUHelper.vkGetApiVersionSafe() < GPUHelper.vkMakeVersion(1, 3, 0) },
        ): ShaderCacheKey {
            val config = KeyValueSet(dxWrapperConfig)
            // Only the part before the first '-' picks the wrapper, so variants such as "dxvk-…"
            // still count as dxvk.
            val wrapper = dxWrapper.substringBefore('-')
            return when (wrapper) {
                "dxvk" -> ShaderCacheKey(game, dxvkKey(config.get("version")), null)
                "vkd3d" -> {
                    // Legacy Vulkan on Vortek-like drivers is keyed on DXVK 1.10.3; otherwise a
                    // requested version of 2.1 or newer is used, and anything older falls back to
                    // 2.6.1-gplasync.
                    val requested = config.get("version", "2.6.1-gplasync")
                    // Because of the short-circuit, oldVulkan is only called for the listed
                    // drivers, so other drivers never query the Vulkan API version.
                    val dxvk = if (graphicsDriver in DRIVERS && oldVulkan()) {
                        "1.10.3"
                    } else {
                        val version = triple(requested) ?: Triple(0, 0, 0)
                        // A requested version of 2.1 or newer is kept as given. An unparseable one
                        // becomes (0, 0, 0) and so falls back.
                        if (version.first > 2 || version.first == 2 && version.second >= 1) requested else "2.6.1-gplasync"
                    }
                    ShaderCacheKey(game, dxvkKey(dxvk), vkd3dKey(config.get("vkd3dVersion")))
                }
                else -> ShaderCacheKey(game, null, null)
            }
        }

        // Identifies the DXVK/vkd3d selection an observation was captured under (wrapper,
        // version, vkd3dVersion, renderer), so withObserved can discard stale observations when
        // any of those change.
        fun wrapperSignature(container: Container): String {
            val config = KeyValueSet(container.getDXWrapperConfig())
            return arrayOf(
                container.getDXWrapper(),
                config.get("version"),
                config.get("vkd3dVersion"),
                container.graphicsDriver,
            ).joinToString("|")
        }

        // Records what Wine observed loading, used by withObserved.
        fun recordObserved(container: Container, signature: String, dxvk: String?, vkd3d: String?) {
            // A report with neither component leaves the stored observation as it is.
            if (dxvk == null && vkd3d == null) return
            if (signature != wrapperSignature(container)) return
            // Carry the previous layer forward when Wine didn't report that component this time.
            val previous = container.getExtra("fossilizeLayers", "")
                .runCatching { JSONObject(this) }
                .getOrNull()
                ?.takeIf { it.optString("wrapper") == signature }
            val layers = JSONObject()
                .put("wrapper", signature)
                .put("dxvk", dxvk ?: previous?.optString("dxvk") ?: "")
                .put("vkd3d", vkd3d ?: previous?.optString("vkd3d") ?: "")
                .toString()
            // The container is not saved when the serialized layers are unchanged.
            if (layers == container.getExtra("fossilizeLayers", "")) return
            container.putExtra("fossilizeLayers", layers)
            container.saveData()
        }

        // Returns null unless the game id is a short plain identifier.
        fun storeGame(store: String, gameId: String): String? =
            gameId.takeIf { STORE_GAME_ID.matches(it) }?.let { "$store:$it" }

        // Keeps only the part after the last '.' of a namespaced product id.
        fun amazonGameId(productId: String) = productId.substringAfterLast('.')

        fun dxvkKey(version: String?): String? =
            triple(version)?.let { (a, b, c) -> "dxvk-$a.$b.$c" }

        fun vkd3dKey(version: String?): String? =
            triple(version)?.let { (a, b, c) -> "vkd3d-$a.$b.$c" }

        /**
         * The first match anywhere in the string is used, and a missing patch becomes 0, so
         * "2.6.1-gplasync" gives (2, 6, 1) and "2.3" gives (2, 3, 0). Null is returned when there
         * is no match or when a major or minor number overflows Int.
         */
        private fun triple(version: String?): Triple<Int, Int, Int>? =
            VERSION.find(version ?: "")?.destructured?.let { (a, b, c) ->
                Triple(a.toIntOrNull() ?: return null, b.toIntOrNull() ?: return null, c.toIntOrNull() ?: 0)
            }

        fun isCustomGame(container: Container): Boolean =
            container.id.startsWith("CUSTOM_GAME_")

        private fun gameKey(container: Container): String? = if (isCustomGame(container)) {
            customGameKey(container)
        } else {
            // strip any suffix starting at '('
            val rawId = container.id.substringBefore('(')
            storeGameKey(rawId)
        }

        // Routes a container id to a store-backed key, or null when it cannot be identified or the
        // store-side identity lookup returns nothing. The lookup is injectable.
        internal fun storeGameKey(
            id: String,
            stableId: (store: String, rawKey: String) -> String? = ::stableStoreId,
        ): String? {
            for ((prefix, prefKey) in STORE_PREFIXES) {
                if (id.startsWith(prefix)) {
                    // The first matching prefix decides the result, and no other prefix is tried.
                    // If the lookup returns null, or the id fails the STORE_GAME_ID check, there
                    // is no key.
                    return stableId(prefKey, id.removePrefix(prefix))?.let { storeGame(prefKey, it) }
                }
            }
            return null
        }

        // Epic and Amazon containers are keyed by install id; resolve it to the store catalog id.
        // Returns null when the id is non-numeric or the store does not know it.
        private fun stableStoreId(store: String, rawKey: String): String? = when (store) {
            "epic" -> rawKey.toIntOrNull()?.let { EpicService.getEpicGameOf(it)?.appName }
            "amazon" -> rawKey.toIntOrNull()?.let { appId ->
                AmazonService.getAmazonGameByAppId(appId)?.productId?.let { productId -> amazonGameId(productId) }
            }
            // Other stores' ids are used as-is.
            else -> rawKey
        }

        // Keyed by the executable's content, never its path. A game with no resolvable
        // executable has no key.
        private fun customGameKey(container: Container): String? {
            val drives = mutableMapOf<String, File>()
            // If a drive letter repeats, the later entry wins.
            Container.drivesIterator(container.drives).forEach { drive ->
                drives[drive[0]] = File(drive[1])
            }
            val exe = ModDllOverrides.resolveExecutable(
                container.executablePath,
                drives,
                File(container.rootDir, ".wine/drive_c"),
            ) ?: return null
            return customExeKey(exe)
        }

        /**
         * The key covers the file length plus at most its first 1 MiB, read in 64 KiB chunks, so
         * two executables of equal length that differ only past 1 MiB share a key. The result is
         * "custom:" followed by 64 hex characters.
         */
        internal fun customExeKey(exe: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The length goes in first, ended by a newline, so files that share a first 1 MiB but
            // differ in size still get different keys.
            digest.update("${exe.length()}\n".toByteArray())
            FileInputStream(exe).use { input ->
                val buf = ByteArray(64 * 1024)
                var remaining = 1024 * 1024
                while (remaining > 0) {
                    // Each read is capped by what is left of the 1 MiB budget, so the digest never
                    // takes more than 1024 * 1024 content bytes.
                    val read = input.read(buf, 0, minOf(buf.size, remaining))
                    if (read < 0) break
                    digest.update(buf, 0, read)
                    remaining -= read
                }
            }
            return "custom:" + digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

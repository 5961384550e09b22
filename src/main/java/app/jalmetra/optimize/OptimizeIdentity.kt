package app.jalmetra.optimize

import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.store.StoreGames
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves a game's store identifier and the build/version currently installed.
 * Store service lookups are wrapped so that a failing lookup resolves to null.
 */
internal object OptimizeIdentity {
    // Resolved store ids, keyed by container app id.
    private val storeIds = ConcurrentHashMap<String, String>()

    fun storeId(source: GameSource, appId: Int, containerAppId: String): String? {
        // Cached by container id alone, so later calls for the same container return this value
        // even with a different source or appId.
        storeIds[containerAppId]?.let { return it }
        val raw = when (source) {
            GameSource.STEAM   -> appId.toString()
            GameSource.EPIC    -> runCatching { EpicService.getEpicGameOf(appId)?.catalogId }.getOrNull()
            GameSource.AMAZON  -> runCatching { AmazonService.getAmazonGameByAppId(appId)?.productId }.getOrNull()
            GameSource.GOG     -> appId.toString()
            GameSource.CUSTOM_GAME -> appId.toString()
            else               -> StoreGames.game(appId)?.productId
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Only non-empty ids reach the cache, so a null or failed lookup is retried on the next
        // call.
        storeIds[containerAppId] = raw
        return raw
    }

    fun putStoreIds(game: JSONObject, source: GameSource, appId: Int) {
        // A lookup runs only for the matching source; if it fails, the keys are written as null.
        val epic = if (source == GameSource.EPIC) runCatching { EpicService.getEpicGameOf(appId) }.getOrNull() else null
        val amazon = if (source == GameSource.AMAZON) runCatching { AmazonService.getAmazonGameByAppId(appId) }.getOrNull() else null
        putStoreIds(game, source, epic, amazon)
    }

    /**
     * Null or blank ids become JSONObject.NULL, so the key is still written with an explicit null.
     */
    private fun String?.putStoreIdsId(): Any = this?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL

    fun putStoreIds(
        game: JSONObject,
        source: GameSource,
        epic: app.jalmetra.data.EpicGame?,
        amazon: app.jalmetra.data.AmazonGame?,
    ) {
        // Sources other than Epic and Amazon leave the object unchanged.
        when (source) {
            GameSource.EPIC -> {
                game.put("epic_namespace", epic?.namespace.putStoreIdsId())
                game.put("epic_app_name", epic?.appName.putStoreIdsId())
            }
            GameSource.AMAZON -> {
                game.put("amazon_sku", amazon?.productSku.putStoreIdsId())
            }
            else -> Unit
        }
    }

    fun build(source: GameSource, appId: Int, installDir: File?): String? {
        val raw = when (source) {
            GameSource.STEAM -> runCatching {
                // With no recorded branch, the "public" branch is read; a buildId of 0 or less
                // counts as none.
                val branch = SteamService.getInstalledApp(appId)?.branch ?: "public"
                SteamService.getAppInfoOf(appId)?.branches?.get(branch)
                    ?.takeIf { it.buildId > 0 }?.buildId?.toString()
            }.getOrNull()
            GameSource.EPIC   -> runCatching { EpicService.getEpicGameOf(appId)?.version }.getOrNull()
            GameSource.AMAZON -> runCatching { AmazonService.getAmazonGameByAppId(appId)?.versionId }.getOrNull()
            GameSource.GOG    -> runCatching { gogInfo(installDir, appId)?.let { gogBuild(it) } }.getOrNull()
            // No build is reported for custom games.
            GameSource.CUSTOM_GAME -> null
            else              -> StoreGames.game(appId)?.installedVersion
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Caps the reported build at 64 characters, whatever the store returns.
        return raw.take(64)
    }

    /**
     * Reads GOG's `goggame-<id>.info` metadata from the install dir, falling back
     * to the same file name inside any direct subdirectory. Only non-empty files
     * up to 256 KiB are considered. Returns null when no such file exists or it
     * doesn't parse as JSON.
     */
    private fun gogInfo(installDir: File?, appId: Int): org.json.JSONObject? {
        val dir = installDir ?: return null
        if (!dir.isDirectory) return null
        val capsule = File(dir, "goggame-$appId.info")
        val candidates = sequenceOf(capsule) +
            (dir.listFiles()?.asSequence()?.filter { it.isDirectory }
                ?.map { File(it, "goggame-$appId.info") } ?: emptySequence())
        // The top-level file wins over subdirectory copies; the accepted size range is 1 to 262144
        // bytes.
        val file = candidates.firstOrNull { it.isFile && it.length() in 1L..256 * 1024 }
            ?: return null
        return runCatching { org.json.JSONObject(file.readText()) }.getOrNull()
    }

    /** Prefers buildId, falling back to versionName. */
    fun gogBuild(info: org.json.JSONObject): String? =
        info.optStringOrNull("buildId") ?: info.optStringOrNull("versionName")
}

package app.jalmetra.service.amazon

import android.content.Context

import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao

import dagger.hilt.android.qualifiers.ApplicationContext

import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * The app-wide Amazon Games library: the Amazon games kept in the database ([AmazonGameDao]).
 * One instance, shared by [AmazonService] and [AmazonDownloadManager].
 */
@Singleton
class AmazonManager @Inject constructor(
    val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) {
    /** The game with this app id, or null when the library has none. */
    suspend fun getGameByAppId(appId: Int): AmazonGame? = amazonGameDao.getAllAsList().firstOrNull { it.appId == appId }

    suspend fun saveGame(game: AmazonGame) = amazonGameDao.insert(game)

    /**
     * Reads the account's entitlements from Amazon into the library, page by page. What this
     * device knows of a game (its app id, install state, play data) is kept. Returns how many
     * games were written.
     */
    suspend fun refreshLibrary(): Result<Int> = runCatching {
        val credentials = AmazonAuthManager.getStoredCredentials(context).getOrThrow()
        val existing = amazonGameDao.getAllAsList().associateBy { it.productId }
        var nextToken: String? = null
        var count = 0
        do {
            val body = JSONObject()
                .put("Operation", "GetEntitlements")
                .put("clientId", "Sonic")
                .put("nextToken", nextToken ?: JSONObject.NULL)
                .put("maxResults", 50)
                .put("keyId", "d5dc8b8b-86c8-4fc4-ae93-18c0def5314d")
                .put("hardwareHash", MessageDigest.getInstance("SHA-256").digest(credentials.deviceSerial.toByteArray()).joinToString("") { "%02X".format(it) })
            val page = withContext(Dispatchers.IO) {
                AmazonAuthManager.post(
                    "${AmazonAuthManager.gamingUrl}/api/distribution/entitlements",
                    body,
                    mapOf(
                        "X-Amz-Target" to "com.amazon.animusdistributionservice.entitlement.AnimusEntitlementsService.GetEntitlements",
                        "x-amzn-token" to credentials.accessToken,
                        "Content-Encoding" to "amz-1.0",
                    ),
                )
            }
            val entitlements = page.optJSONArray("entitlements")
            for (i in 0 until (entitlements?.length() ?: 0)) {
                val game = toGame(entitlements!!.getJSONObject(i))
                val local = existing[game.productId]
                amazonGameDao.insert(
                    if (local == null) game else game.copy(
                        appId = local.appId,
                        isInstalled = local.isInstalled,
                        installPath = local.installPath,
                        installSize = local.installSize,
                        versionId = local.versionId,
                        lastPlayed = local.lastPlayed,
                        playTimeMinutes = local.playTimeMinutes,
                    ),
                )
                count++
            }
            val next = page.optString("nextToken").takeIf { it.isNotEmpty() && it != nextToken }
            nextToken = next
        } while (next != null)
        Timber.tag("Amazon").i("Amazon library: $count game(s)")
        count
    }.onFailure { if (it is CancellationException) throw it }

    private fun toGame(entitlement: JSONObject): AmazonGame {
        val product = entitlement.optJSONObject("product") ?: JSONObject()
        val details = product.optJSONObject("productDetail")?.optJSONObject("details") ?: JSONObject()
        return AmazonGame(
            productId = product.optString("id"),
            entitlementId = entitlement.optString("id"),
            title = product.optString("title"),
            artUrl = product.optJSONObject("productDetail")?.optString("iconUrl").orEmpty(),
            heroUrl = details.optString("backgroundUrl1"),
            purchasedDate = entitlement.optString("grantTime"),
            developer = details.optString("developer"),
            publisher = details.optString("publisher"),
            releaseDate = details.optString("releaseDate"),
            productSku = product.optString("sku"),
            productJson = product.toString(),
        )
    }
}

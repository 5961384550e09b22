package app.jalmetra.service.rockstar

import android.content.Context
import android.content.Intent

import app.jalmetra.R
import app.jalmetra.service.epic.EpicAuthManager
import app.jalmetra.service.epic.EpicService

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * The storefront path Rockstar sign-in goes through for one game, with
 * everything that differs between those paths confined here.
 *
 * Steam mints a ticket for the app it is running; Epic mints a per-title
 * token for an installed game using the client its metadata names.
 */
sealed class RockstarStore(val platform: String) {
    abstract val texts: Texts

    /** The account signed in to this store right now, or null when it can't be said. */
    abstract fun currentAccountName(context: Context): String?

    /**
     * The storefront's current proof of the signed-in account, or null when
     * it can't be produced.
     */
    abstract suspend fun mint(context: Context): RockstarStoreTicket?

    /** Stores this store's identifying extra in [intent]. */
    abstract fun putInto(intent: Intent): Intent

    /** Whether [onlineService] is this store's linkage, as Rockstar names it. */
    open fun isLinkedService(onlineService: String): Boolean = onlineService.equals(platform, ignoreCase = true)

    /** The helper's bind entry. */
    fun linkScript(loginGuid: String, ticket: RockstarStoreTicket): String =
        script("gnLinkExternal", "gnLinkSteam", "onLinkResult", loginGuid, ticket)

    /** The validator's entry. */
    fun validateScript(loginGuid: String, ticket: RockstarStoreTicket): String =
        script("gnValidateExternal", "gnValidateSteam", "onValidateResult", loginGuid, ticket)

    /**
     * Steam's entries are called directly; the generic pair is guarded so a
     * helper without it reports a failure through the bridge instead.
     */
    private fun script(
        externalName: String,
        steamName: String,
        resultHandler: String,
        loginGuid: String,
        ticket: RockstarStoreTicket,
    ): String {
        // Both values become quoted, escaped JS string literals, so the helper receives the
        // platform info as a JSON string rather than an object, and quotes in either value can't
        // break out of the script.
        val guid = JSONObject.quote(loginGuid)
        val info = JSONObject.quote(ticket.externalPlatformInfo().toString())
        // Steam's entry takes no platform argument and is called without a presence check.
        return if (this is Steam) {
            "window.$steamName($guid, $info)"
        } else {
            "window.$externalName ? window.$externalName($guid, ${JSONObject.quote(platform)}, $info)" +
                " : GNBridge.$resultHandler(0, 'helper too old')"
        }
    }

    /** Resource ids of the strings shown during sign-in for one store. */
    class Texts(
        val refused: Int,
        val title: Int,
        val text: Int,
        val done: Int,
        val failed: Int,
        val unchecked: Int,
    )

    class Steam(private val appId: Int) : RockstarStore("steam") {
        override fun currentAccountName(context: Context): String? = RockstarSteamTicket.persona()
        override suspend fun mint(context: Context): RockstarStoreTicket? = RockstarSteamTicket.mint(appId)
        override val texts = Texts(
            R.string.rockstar_link_refused,
            R.string.rockstar_link_title,
            R.string.rockstar_link_text,
            R.string.rockstar_link_done,
            R.string.rockstar_link_failed,
            R.string.rockstar_link_unchecked,
        )
        /**
         * The key must match the one read in from().
         */
        override fun putInto(intent: Intent): Intent = intent.putExtra("rockstar.steamAppId", appId)
    }

    class Epic(val gameId: Int) : RockstarStore("epic") {
        /**
         * Null when no Epic credentials are stored.
         */
        override fun currentAccountName(context: Context): String? = EpicAuthManager.loadCredentials(context)?.displayName

        /**
         * Runs on IO because it reads the title's metadata from disk and may fetch over the
         * network.
         */
        override suspend fun mint(context: Context): RockstarStoreTicket? = withContext(Dispatchers.IO) {
            val mgr = EpicService.getInstance()?.epicManager ?: return@withContext null
            // The metadata is read from the install folder, so a game with no install path can't
            // be minted for.
            val game = mgr.getGameById(gameId)?.takeIf { !it.installPath.isNullOrEmpty() } ?: return@withContext null
            // The Epic client the title names in its own metadata.
            val epic = RockstarTitleMetadata.find(File(game.installPath))
                ?.let(RockstarTitleMetadata::parse)?.epic
                ?: run {
                    // The mint fails without a client, since the token needs its id and secret.
                    Timber.w("Rockstar sign-in: the title's metadata names no Epic client")
                    return@withContext null
                }
            // The deployment id from the metadata, fetched only when that is empty.
            val deploymentId = epic.deploymentId.ifEmpty {
                // Only reached when the metadata's deployment id is empty. A null from the fetch
                // becomes an empty string and is still passed on, so the mint is not aborted here.
                EpicService.getInstance()?.epicManager
                    ?.fetchDeploymentId(context, game.namespace, game.catalogId, game.appName)
                    .orEmpty()
            }
            EpicAuthManager.gameClientToken(context, epic.clientId, epic.clientSecret, deploymentId)
                .onFailure { Timber.w("Rockstar sign-in: no Epic token for the title (%s)", it.message) }
                .getOrNull()
                ?.let { token ->
                    object : RockstarStoreTicket {
                        // The name comes from the freshly minted token, not from the stored
                        // credentials used by currentAccountName.
                        override val accountName = token.displayName
                        override fun externalPlatformInfo(): JSONObject = JSONObject()
                            // Falls back to the title's catalog id when the client names no product.
                            .put("epicProductId", epic.productId ?: game.catalogId)
                            .put("epicSandboxId", game.namespace)
                            .put("epicAccountId", token.accountId)
                            .put("epicPlayerName", token.displayName)
                            .put("epicPlayerJwt", token.accessToken)
                    }
                }
        }

        /**
         * Spaces are removed and case ignored, so "Epic Games" matches "epicgames".
         */
        override fun isLinkedService(onlineService: String): Boolean =
            // Accepts the spellings the Epic linkage may be reported under.
            onlineService.replace(" ", "").lowercase() in setOf("epic", "epicgames", "egs")

        override val texts = Texts(
            R.string.rockstar_epic_link_refused,
            R.string.rockstar_epic_link_title,
            R.string.rockstar_epic_link_text,
            R.string.rockstar_epic_link_done,
            R.string.rockstar_epic_link_failed,
            R.string.rockstar_epic_link_unchecked,
        )
        /**
         * The key must match the one read in from().
         */
        override fun putInto(intent: Intent): Intent = intent.putExtra("rockstar.epicGameId", gameId)
    }

    companion object {
        /**
         * Steam is checked first, so an intent carrying both extras resolves to Steam. A missing
         * extra reads as 0, so only positive ids count and 0 can't name a game.
         */
        fun from(intent: Intent): RockstarStore? {
            val app = intent.getIntExtra("rockstar.steamAppId", 0)
            if (app > 0) return Steam(app)
            val game = intent.getIntExtra("rockstar.epicGameId", 0)
            if (game > 0) return Epic(game)
            return null
        }

        /** The install folders of every installed Epic game. */
        suspend fun epicInstallDirs(): List<File> =
            EpicService.getInstance()?.epicManager?.getInstalledGames().orEmpty()
                .mapNotNull { it.installPath.takeIf { p -> p.isNotEmpty() }?.let(::File) }
    }
}

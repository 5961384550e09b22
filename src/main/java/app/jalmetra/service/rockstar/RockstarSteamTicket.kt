package app.jalmetra.service.rockstar

import app.jalmetra.PrefManager
import app.jalmetra.service.SteamService

import org.json.JSONObject

/** Steam's proof for Rockstar sign-in: an encrypted app ticket of the running game, with the account. */
object RockstarSteamTicket {
    /** The signed-in Steam account's name; null when none is signed in. */
    fun persona(): String? = PrefManager.steamUsername.takeIf { it.isNotEmpty() }

    /** A fresh ticket for [appId]; null when Steam gives none. */
    suspend fun mint(appId: Int): RockstarStoreTicket? {
        val ticket = SteamService.getInstance()?.getEncryptedAppTicketBase64(appId) ?: return null
        val steamId = PrefManager.steamUserSteamId64
        val name = persona()
        return object : RockstarStoreTicket {
            override val accountName = name
            override fun externalPlatformInfo(): JSONObject = JSONObject()
                .put("steamId", steamId.toString())
                .put("steamAppId", appId)
                .put("steamTicket", ticket)
                .apply { name?.let { put("steamPersona", it) } }
        }
    }
}

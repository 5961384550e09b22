package app.jalmetra.service

import `in`.dragonbra.javasteam.enums.EChatEntryType
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends
import `in`.dragonbra.javasteam.types.SteamID

/** The signed-in account's Steam friends, as the running game's invites reach them. */
object SteamOverlayClient {
    /** A friend; [connect] is the game server's connect argument while the friend plays on one. */
    class Friend(val steamId: Long, val name: String, val connect: String?) {
        fun isJoinable(): Boolean = connect != null
    }

    /** The friends that Steam listed at sign-in, by name. */
    fun listFriends(): List<Friend> = SteamService.getInstance()?.friends?.values?.sortedBy { it.name.lowercase() }.orEmpty()

    /** Sends [steamId] an invite to play [appId]; false when Steam isn't connected. */
    fun invite(steamId: Long, appId: Int): Boolean {
        val friends = SteamService.getInstance()?.steamClient?.getHandler(SteamFriends::class.java) ?: return false
        friends.sendChatMessage(SteamID(steamId), EChatEntryType.InviteGame, "steam://run/$appId")
        return true
    }
}

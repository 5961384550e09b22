package app.jalmetra.service.rockstar

import org.json.JSONObject

/** A storefront's proof of its signed-in account, as the Rockstar helper takes it. */
interface RockstarStoreTicket {
    val accountName: String?

    /** The platform fields the helper hands Rockstar. */
    fun externalPlatformInfo(): JSONObject
}

package app.jalmetra.html5.asar

import java.util.Locale

/**
 * The hosts of the stores and services the app signs in to. A game's page never runs on them and
 * its bridges never read or write their cookies, so a game cannot reach the person's sessions.
 */
object AppSignInHosts {
    private val DOMAINS = listOf(
        "steampowered.com", "steamcommunity.com", "gog.com", "epicgames.com", "amazon.com",
        "ea.com", "ubisoft.com", "ubi.com", "nexusmods.com", "google.com", "microsoft.com", "live.com",
    )

    /** Whether [host] is one of those domains or a subdomain of one. */
    fun covers(host: String): Boolean {
        val h = host.trim().trimEnd('.').lowercase(Locale.ROOT)
        return DOMAINS.any { h == it || h.endsWith(".$it") }
    }
}

/*
 * Reports whether the PrefManager discordRelayToken string holds at least one character, judged by
 * its length.
 */
package app.jalmetra.ui

import app.jalmetra.PrefManager

private suspend fun hasDiscordRelayToken3(): Boolean {
    return PrefManager.discordRelayToken.length > 0
}

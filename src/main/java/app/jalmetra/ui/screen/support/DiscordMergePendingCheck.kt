package app.jalmetra.ui.screen.support

import app.jalmetra.PrefManager

/**
 * Reads whether a Discord account merge is still pending.
 */
private suspend fun discordMergePendingCheck(): Boolean = PrefManager.discordMergePending

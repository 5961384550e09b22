/*
 * Calls refreshDiscordLinkedName on the IO dispatcher, then empties the given state.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearDiscordLinkedName(discordLinkedName: MutableState<String>) {
    withContext(Dispatchers.IO) {
        refreshDiscordLinkedName()
    }
    // Runs only after the IO block returns, back on the caller's context.
    discordLinkedName.value = ""
}

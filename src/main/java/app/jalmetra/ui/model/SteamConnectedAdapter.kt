/*
 * Adapts a Connected listener to the generic Event handler type; a non-Connected event throws
 * ClassCastException.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.Event
import app.jalmetra.events.SteamEvent

class SteamConnectedAdapter(
    private val listener: (SteamEvent.Connected) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as SteamEvent.Connected)
}

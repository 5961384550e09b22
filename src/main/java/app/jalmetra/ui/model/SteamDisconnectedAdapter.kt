/*
 * Forwards each Event to a Disconnected listener through a cast, which throws ClassCastException
 * if another event arrives.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.Event
import app.jalmetra.events.SteamEvent

class SteamDisconnectedAdapter(
    private val listener: (SteamEvent.Disconnected) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as SteamEvent.Disconnected)
}

/*
 * Turns a RemotelyDisconnected listener into an (Event) -> Unit handler; events of any other type
 * fail the cast with ClassCastException.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.Event
import app.jalmetra.events.SteamEvent

class RemotelyDisconnectedAdapter(
    private val listener: (SteamEvent.RemotelyDisconnected) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as SteamEvent.RemotelyDisconnected)
}

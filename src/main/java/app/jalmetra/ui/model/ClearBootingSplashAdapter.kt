/*
 * Wraps a listener for ClearBootingSplash events as a plain Event handler; any other event type
 * throws ClassCastException.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class ClearBootingSplashAdapter(
    private val listener: (AndroidEvent.ClearBootingSplash) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as AndroidEvent.ClearBootingSplash)
}

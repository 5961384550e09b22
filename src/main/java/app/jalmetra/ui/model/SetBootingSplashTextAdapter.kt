/*
 * Casts the incoming Event to SetBootingSplashText and forwards it, so it must be registered only
 * for that event type.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class SetBootingSplashTextAdapter(
    private val listener: (AndroidEvent.SetBootingSplashText) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as AndroidEvent.SetBootingSplashText)
}

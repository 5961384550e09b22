/*
 * Lets an ExternalGameLaunch listener act as a generic Event handler by casting, so it must
 * receive only ExternalGameLaunch events.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class ExternalGameLaunchAdapter(
    private val listener: (AndroidEvent.ExternalGameLaunch) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as AndroidEvent.ExternalGameLaunch)
}

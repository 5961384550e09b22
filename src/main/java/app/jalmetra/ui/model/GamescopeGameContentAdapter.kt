/*
 * Passes each received Event on to a GamescopeGameContent listener after an unchecked-type cast,
 * which throws ClassCastException on other events.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class GamescopeGameContentAdapter(
    private val listener: (AndroidEvent.GamescopeGameContent) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as AndroidEvent.GamescopeGameContent)
}

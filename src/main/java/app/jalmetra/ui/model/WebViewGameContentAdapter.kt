/*
 * Makes a WebViewGameContent listener usable as a generic Event handler; it must receive only
 * WebViewGameContent events or the cast fails.
 */
package app.jalmetra.ui.model

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class WebViewGameContentAdapter(
    private val listener: (AndroidEvent.WebViewGameContent) -> Unit,
) : (Event) -> Unit {
    override fun invoke(event: Event) = listener(event as AndroidEvent.WebViewGameContent)
}

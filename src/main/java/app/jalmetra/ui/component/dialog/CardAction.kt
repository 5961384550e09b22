/*
 * A card button's text, an optional subtitle that defaults to null, and its click handler.
 */
package app.jalmetra.ui.component.dialog

internal data class CardAction(
    val text: String,
    val subtitle: String? = null,
    val onClick: () -> Unit,
)
